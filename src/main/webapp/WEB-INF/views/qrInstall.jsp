<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<p>Install the <c:out value="${os_type}"/> app.</p>
<a href="/view/qrProvision">Next</a>
