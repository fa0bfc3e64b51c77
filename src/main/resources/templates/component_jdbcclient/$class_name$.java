$package_declaration$
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs a query and prints its rows. Arguments: the database URL, the user, the password and the
 * query; the JDBC driver must be on the class path.
 */
public class $class_name$ {

    public static void main(String[] args) throws SQLException {
        Connection connection = DriverManager.getConnection(args[0], args[1], args[2]);
        try {
            Statement statement = connection.createStatement();
            ResultSet rows = statement.executeQuery(args[3]);
            int columns = rows.getMetaData().getColumnCount();
            while (rows.next()) {
                StringBuffer line = new StringBuffer();
                for (int i = 1; i <= columns; i++) {
                    line.append(i > 1 ? "\t" : "").append(rows.getString(i));
                }
                System.out.println(line);
            }
        } finally {
            connection.close();
        }
    }
}
