<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<ul>
	<li><a href="/view/appInstall/ios">iOS</a></li>
	<li><a href="/view/appInstall/android">Android</a></li>
</ul>
