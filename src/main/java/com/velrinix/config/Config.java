/*
 * Loads portal settings from an XML file into public static fields, and turns a JSON object of
 * portal flags into short strings for pages. readConfigXml must run before other code reads the
 * fields. Until then each field is null, except AUTO_REGISTRATION, which starts as "off". Each
 * later call overwrites the shared values. portal_config_parser reads no fields and depends only
 * on its arguments.
 */
package com.velrinix.config;

import java.io.File;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.json.JSONObject;

public class Config {

	public static String HTTPS = null;
	public static String VFRONT_IP_ADDRESS = null;
	public static String LOCAL_IP_ADDRESS = null;
	public static String VFRONT_SERVER_SSL = null;
	public static String AUTO_REGISTRATION = "off";


	/**
	 * 설정정보 수신 (authPortalConfig.xml 의 AuthPortalConfig 모듈)
	 */
	public static void readConfigXml(){

		Document doc = null;
		Element rootElement = null;
		SAXBuilder builder = new SAXBuilder();
		
		try{
			
			// The relative path resolves against the process working directory, so the file must
			// be where the JVM starts. Any parse or I/O failure is printed and swallowed, and the
			// fields keep their earlier values.
			doc = builder.build(new File("authPortalConfig.xml"));
			rootElement = doc.getRootElement();

			List moduleList = rootElement.getChildren();
			List attributeList = null;
			String moduleName = null;
			Element module = null;
			Element moduleConfig = null;
			String moduleConfigName = null;

			
			// Every top-level child whose name attribute is "AuthPortalConfig" is read, and if
			// several match, the last one's values win. Child elements with other names are
			// skipped, and the printed number is the position among all children, so the numbers
			// can have gaps.
			for(int i = 0 ; i < moduleList.size(); i++){

				module = (Element)moduleList.get(i);
				moduleName = module.getAttributeValue("name");

				if("AuthPortalConfig".equals(moduleName)){

					attributeList = module.getChildren();

					for(int j = 0 ; j < attributeList.size() ; j ++ ){
						moduleConfig = (Element)attributeList.get(j);
						moduleConfigName = moduleConfig.getName();

						if("HTTPS".equals(moduleConfigName)){
							HTTPS = moduleConfig.getValue();
							System.out.println((j+1)+") HTTPS : "+HTTPS);
						}else if("VFRONT_IP_ADDRESS".equals(moduleConfigName)){
							VFRONT_IP_ADDRESS = moduleConfig.getValue();
							System.out.println((j+1)+") VFRONT_IP_ADDRESS : "+VFRONT_IP_ADDRESS);
						}else if("LOCAL_IP_ADDRESS".equals(moduleConfigName)){
							LOCAL_IP_ADDRESS = moduleConfig.getValue();
							System.out.println((j+1)+") LOCAL_IP_ADDRESS : "+LOCAL_IP_ADDRESS);
						}else if("VFRONT_SERVER_SSL".equals(moduleConfigName)){
							VFRONT_SERVER_SSL = moduleConfig.getValue();
							System.out.println((j+1)+") VFRONT_SERVER_SSL : "+VFRONT_SERVER_SSL);
						}else if("AUTO_REGISTRATION".equals(moduleConfigName)){
							AUTO_REGISTRATION = moduleConfig.getValue();
							System.out.println((j+1)+") AUTO_REGISTRATION : "+AUTO_REGISTRATION);
						}
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static String portal_config_parser(String page, JSONObject json){
		String return_config="";
		
		StringBuilder sb = new StringBuilder();

		// Each flag equal to "Y" adds a colon-terminated key in a fixed order: with only the
		// mobile and SMS flags set the result is "menu_otp:menu_sms:". getString throws
		// JSONException when a key is missing.
		if("mainMenu".equals(page)){
			if("Y".equals(json.getString("two_auth_portal_velrinix_mobile_flag"))){
				sb.append("menu_otp:");
			}
			if("Y".equals(json.getString("two_auth_portal_card_otp_flag"))){
				sb.append("menu_card:");
			}
			if("Y".equals(json.getString("two_auth_portal_email_flag"))){
				sb.append("menu_email:");
			}
			if("Y".equals(json.getString("two_auth_portal_push_flag"))){
				sb.append("menu_push:");
			}
			if("Y".equals(json.getString("two_auth_portal_sms_flag"))){
				sb.append("menu_sms:");
			}
			
		}else if("provisionType".equals(page)){
			
			sb.append(json.getString("two_auth_portal_card_otp_flag"));
			
		}
		
		
		// A page value other than the two handled, including null, gives an empty string. Clearing
		// the builder afterwards does not change the string already taken from it.
		return_config = sb.toString();
		
		//자원 정리
		sb.setLength(0);
		
		return return_config;
	}
}
