<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%-- redirect_uri in the model is already URL-encoded --%>
<c:redirect url="/${url}?redirect_uri=${redirect_uri}">
	<c:param name="client_id" value="${client_id}"/>
	<c:param name="response_type" value="${response_type}"/>
	<c:param name="scope" value="${scope}"/>
	<c:param name="app_name" value="${app_name}"/>
	<c:param name="parent" value="${parent}"/>
	<c:param name="user_name" value="${user_name}"/>
</c:redirect>
