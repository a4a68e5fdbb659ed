<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<p>A code was sent to your phone.</p>
<form id="verify" method="post" action="/api/otp/verify">
	<input type="text" name="otp" placeholder="code">
	<button type="submit">Verify</button>
</form>
<p id="result"></p>
<script>
document.getElementById("verify").onsubmit = function (event) {
	event.preventDefault();
	fetch("/api/otp/verify", {method: "POST", credentials: "same-origin", body: new URLSearchParams(new FormData(this))})
		.then(function (r) { return r.json(); })
		.then(function (result) {
			if (result.success === "true") { location.href = "/view/feature/provision"; }
			else { document.getElementById("result").textContent = "The code does not match."; }
		});
};
</script>
