<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<p>The activation code was sent by SMS; it is valid for <c:out value="${sms_provision_life_time}"/> seconds.</p>
<a href="/view/mainMenu">Done</a>
