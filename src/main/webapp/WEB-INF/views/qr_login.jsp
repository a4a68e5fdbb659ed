<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>QR sign-in</title></head>
<body>
<p>Client: <c:out value="${client_id}"/></p>
<img id="qr" alt="QR code">
<p id="payload"><c:out value="${qr_code}"/></p>
<form id="login" method="post" action="/j_spring_security_check.do">
	<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
	<input type="hidden" name="j_username"><input type="hidden" name="j_password">
</form>
<script>
fetch("/api/qrcode?client_id=" + encodeURIComponent("<c:out value="${client_id}"/>"))
	.then(function (r) { return r.json(); })
	.then(function (qr) {
		document.getElementById("qr").src = qr.location;
		document.getElementById("payload").textContent = qr.code;
		var poll = setInterval(function () {
			fetch("/QRLogin/checkQrLogin/" + qr.code).then(function (r) { return r.json(); }).then(function (state) {
				if (state.success === "true") {
					clearInterval(poll);
					var form = document.getElementById("login");
					form.j_username.value = state.user_name;
					form.j_password.value = state.code;
					form.submit();
				}
			});
		}, 2000);
	});
</script>
</body></html>
