<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<p>Card OTP: <c:out value="${cardOTP_flag}"/></p>
<ul>
	<li><a href="/view/osType/qr">Mobile app by QR code</a></li>
	<li><a href="/view/osType/sms">Mobile app by SMS</a></li>
	<c:if test="${cardOTP_flag == 'Y'}"><li><a href="/view/cardOtpInstall">Card OTP</a></li></c:if>
	<li><a href="/view/feature/start">Feature phone</a></li>
</ul>
