<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="tiles" uri="http://tiles.apache.org/tags-tiles"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>VelriNix Auth Portal</title></head>
<body>
<tiles:insertAttribute name="body"/>
</body>
</html>
