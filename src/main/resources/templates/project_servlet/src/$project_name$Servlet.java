/*
 * Answers each GET request with a small HTML page holding a greeting. Other HTTP methods keep
 * HttpServlet's default handling, which reports them as not supported.
 */
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The $project_name$ servlet, at /$project_name$/.
 */
public class $project_name$Servlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html><body>Hello from $project_name$!</body></html>");
    }
}
