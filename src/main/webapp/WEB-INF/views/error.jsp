<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<h1><c:out value="${code}"/></h1>
<p><c:out value="${msg}"/></p>
<p><c:out value="${url}"/></p>
