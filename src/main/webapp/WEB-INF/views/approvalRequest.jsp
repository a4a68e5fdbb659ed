<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<p>Approvers:</p>
<pre id="json_result"><c:out value="${json_result}"/></pre>
