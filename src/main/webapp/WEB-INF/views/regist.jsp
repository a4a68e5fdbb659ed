<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<p>Activation key: <span id="activation_key"><c:out value="${sessionScope.activation_key}"/></span></p>
