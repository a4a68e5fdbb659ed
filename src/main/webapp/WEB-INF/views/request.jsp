<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Sign in</title></head>
<body>
<p>Client: <c:out value="${client_id}"/>, app: <c:out value="${app_name}"/>, parent: <c:out value="${parent}"/></p>
<form method="post" action="/j_spring_security_check.do">
	<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
	<input type="text" name="j_username" value="<c:out value="${user_name}"/>">
	<input type="password" name="j_password" placeholder="one-time code">
	<button type="submit">Sign in</button>
</form>
<p><a href="/QRLogin">Sign in with a QR code</a></p>
</body></html>
