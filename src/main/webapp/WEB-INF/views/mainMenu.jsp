<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<ul id="menu">
<c:forTokens var="entry" items="${config_result}" delims=":"><li><c:out value="${entry}"/></li></c:forTokens>
</ul>
<p>Mobile app: <c:out value="${velrinix_mobile_provision}"/>, card OTP: <c:out value="${hardware_otp_regist}"/>, feature phone: <c:out value="${feature_phone_provision}"/></p>
<p id="qr_code"><c:out value="${qr_code}"/></p>
<form method="post" action="/view/authSuccess">
	<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
	<input type="password" name="otp" placeholder="one-time code">
	<button type="submit">Confirm</button>
</form>
<a href="/view/provisionStart">Register another method</a>
