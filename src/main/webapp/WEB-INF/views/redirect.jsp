<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<p>Provisioned: <c:out value="${provision_YN}"/></p>
<c:choose><c:when test="${provision_YN == 'Y'}"><a href="/view/mainMenu">Main menu</a></c:when>
<c:otherwise><a href="/view/provisionStart">Register a sign-in method</a></c:otherwise></c:choose>
