/*
 * Authenticates a login by passing the username and the submitted code to
 * LoginService.authenticationRequest and parsing the JSON string it returns. Only a "success"
 * field whose string value is "true" produces a token. That token carries a CustomUser holding the
 * username and code, plus the single ROLE_USER authority. Any other success value throws
 * BadCredentialsException. A response that cannot be parsed as JSON is printed and leaves the
 * method returning null.
 */
package com.velrinix.auth;

import com.velrinix.details.CustomUser;
import com.velrinix.service.LoginService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticationProvider implements AuthenticationProvider {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Autowired
	LoginService loginService;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        String username = authentication.getName();
        String code = authentication.getCredentials().toString();
        CustomUser customUser = new CustomUser();
        UsernamePasswordAuthenticationToken authToken = null;
        System.out.println("Login Check");
        boolean write_log = true;
        // The third argument is always true here, so every authentication attempt asks
        // LoginService to write its log.
        String resultJson = loginService.authenticationRequest(username, code, write_log);
        System.out.println("resultJson: " + resultJson);
        logger.info("resultJson: " + resultJson);
        JSONObject jsonObject = null;
        String result = "";
        try {
        	jsonObject = new JSONObject(resultJson);
        	// The value is cast to String, so the service must send success as the text "true" or
        	// "false" for the comparison below to work.
        	result = (String) jsonObject.get("success");
        	if(!result.equals("true")) {
        		System.out.println("Login Fail");
        		logger.info("Login Fail");
        		throw new BadCredentialsException("2차 인증을 실패했습니다.");
        	}
        	else {
        		System.out.println("Login Success");
        		customUser.setUsername(username);
        		customUser.setPassword(code);
        		List<GrantedAuthority> grantList = new ArrayList<>();
	            grantList.add(new SimpleGrantedAuthority("ROLE_USER"));
        		// The principal is the CustomUser built above, and the credentials are the
        		// original ones from the incoming authentication.
        		authToken = new UsernamePasswordAuthenticationToken(customUser,
                        authentication.getCredentials(), grantList);
        	}
        	
        } catch (JSONException e) {
            // JSON 처리 에러
            e.printStackTrace();
        }
        
        // This is null when JSON parsing failed, because authToken is only assigned in the success
        // branch.
        return authToken;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Only the exact UsernamePasswordAuthenticationToken class matches, because equals is
        // used; subclasses of it are not accepted.
        return authentication.equals(UsernamePasswordAuthenticationToken.class);
    }


}
