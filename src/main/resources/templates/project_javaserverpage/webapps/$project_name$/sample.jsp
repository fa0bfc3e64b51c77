<jsp:useBean id="greeting" class="$project_name$.Greeting"/>
<html>
<head><title>$project_name$</title></head>
<body><jsp:getProperty name="greeting" property="text"/></body>
</html>
