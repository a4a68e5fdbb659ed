<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<p>Scan this code with the app:</p>
<p id="qr_code"><c:out value="${qr_code}"/></p>
<a href="/view/mainMenu">Done</a>
