<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<p>Activation code: <c:out value="${activation_code}"/></p>
<form method="post" action="/view/onepassCheck">
	<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
	<input type="text" name="user_name" value="<c:out value="${sessionScope.user_name}"/>">
	<input type="password" name="code" placeholder="one-time code">
	<input type="hidden" name="parent" value="<c:out value="${param.parent}"/>">
	<input type="text" name="realm" placeholder="realm">
	<button type="submit">Check</button>
</form>
