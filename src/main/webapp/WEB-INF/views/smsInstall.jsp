<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<p>The install link for <c:out value="${os_type}"/> was sent by SMS.</p>
<a href="/view/smsProvision">Next</a>
