/*
 * Stand-in for the app's back end: the products and customers databases. Builds each SQLite
 * file with sqlite-jdbc from its SQL script in resources/server, keeps its date, cuts the
 * customers file down to one agent's customers, and takes in the customers made on a device.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

class Databases {

    static final String PRODUCTS = "products";
    static final String CUSTOMERS = "customers";

    private final File dir;

    Databases(File workDir) {
        dir = new File(workDir, "db");
    }

    /** (Re)builds both files from their SQL scripts; each gets a new date. */
    void build() throws IOException, SQLException {
        dir.mkdirs();
        for (String name : new String[] {PRODUCTS, CUSTOMERS}) {
            File file = file(name);
            file.delete();
            Connection c = open(file);
            try {
                c.setAutoCommit(false);
                Statement st = c.createStatement();
                for (String sql : statements(StandInServer.resource(name + ".sql")))
                    st.executeUpdate(sql);
                st.close();
                c.commit();
            } finally {
                c.close();
            }
            touch(name);
        }
    }

    File file(String name) {
        return new File(dir, name + ".sqlite");
    }

    /** "yyyy-MM-dd HH:mm:ss" of the last change of that database. */
    String date(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name + ".date").toPath()), StandardCharsets.UTF_8).trim();
    }

    /**
     * The file to serve: the whole database, or for agentCode only the customers of that agent
     * with their destinations, details, payment schedule and statistics.
     */
    byte[] bytes(String name, String agentCode) throws IOException, SQLException {
        if (agentCode == null)
            return Files.readAllBytes(file(name).toPath());
        File copy = File.createTempFile("customers-" + agentCode.replaceAll("\\W", "_"), ".sqlite", dir);
        try {
            Files.copy(file(name).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Connection c = open(copy);
            try {
                PreparedStatement ps = c.prepareStatement("DELETE FROM Customers WHERE Agent IS NOT ?");
                ps.setString(1, agentCode);
                ps.executeUpdate();
                ps.close();
                Statement st = c.createStatement();
                for (String table : new String[] {"Destinations", "CustomerDetails", "Scadenziario", "ScadenziarioDetails"})
                    st.executeUpdate("DELETE FROM " + table + " WHERE CustomerId NOT IN (SELECT Code FROM Customers)");
                for (String table : new String[] {"StatisticsCustomerInvoiced", "StatisticsBestSeller"})
                    st.executeUpdate("DELETE FROM " + table + " WHERE Customer NOT IN (SELECT Code FROM Customers)");
                st.executeUpdate("VACUUM");
                st.close();
            } finally {
                c.close();
            }
            return Files.readAllBytes(copy.toPath());
        } finally {
            copy.delete();
        }
    }

    /**
     * Takes in a customer made on a device, from the fields of the order CSV's "customer" line
     * (and "destination" line, or null): it gets a new server Code and keeps the device's code
     * in CreationCode. A customer already taken in keeps the code it got. Returns the Code.
     */
    String addCustomer(List<String> customer, List<String> destination) throws IOException, SQLException {
        String creationCode = customer.get(0);
        String agent = customer.get(13);
        Connection c = open(file(CUSTOMERS));
        boolean changed = false;
        String code;
        try {
            code = single(c, "SELECT Code FROM Customers WHERE CreationCode = ? AND Agent = ?", creationCode, agent);
            if (code == null) {
                code = nextCode(c);
                // default layout: 20 fields with Discount1-3 before the agent id; otherwise 17
                boolean discounts = customer.size() >= 20;
                PreparedStatement ps = c.prepareStatement("INSERT INTO Customers (Code, VatNumber, FiscalCode, Iban, FirmName, Address,"
                        + " ZipCode, City, Province, Country, Telephone, Fax, Email, Agent, PriceList, PaymentConditions, PaymentMethods,"
                        + " Discount1, Discount2, Discount3, New, CreationCode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                        + " (SELECT Description FROM PaymentConditions WHERE Code = ?), ?, ?, ?, 0, ?)");
                ps.setString(1, code);
                for (int i = 1; i <= 15; i++)
                    ps.setString(i + 1, customer.get(i));
                ps.setString(17, customer.get(15));
                for (int i = 0; i < 3; i++)
                    ps.setDouble(18 + i, discounts ? number(customer.get(16 + i)) : 0);
                ps.setString(21, creationCode);
                ps.executeUpdate();
                ps.close();
                changed = true;
            }
            if (destination != null && single(c, "SELECT DestinationId FROM Destinations WHERE CustomerId = ? AND DestinationId = ?",
                    code, destination.get(1)) == null) {
                PreparedStatement ps = c.prepareStatement("INSERT INTO Destinations (CustomerId, DestinationId, Name, Address, City,"
                        + " ZipCode, Country, Telephone, Province, VatNumber, Email, FiscalCode, Selected, New)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0)");
                ps.setString(1, code);
                for (int i = 1; i <= 8; i++)
                    ps.setString(i + 1, destination.get(i));
                ps.setString(10, customer.get(1));
                ps.setString(11, customer.get(12));
                ps.setString(12, customer.get(2));
                ps.executeUpdate();
                ps.close();
                changed = true;
            }
        } finally {
            c.close();
        }
        if (changed)
            touch(CUSTOMERS);
        return code;
    }

    /** The server Code of the customer made on a device as creationCode, or null. */
    String codeFor(String creationCode) throws SQLException {
        Connection c = open(file(CUSTOMERS));
        try {
            return single(c, "SELECT Code FROM Customers WHERE CreationCode = ?", creationCode);
        } finally {
            c.close();
        }
    }

    /** The highest device code ("TBL" + id + number) of an agent's customers taken in, or "". */
    String lastNewCustomerId(String agentCode, String agentId) throws SQLException {
        Connection c = open(file(CUSTOMERS));
        String last = "";
        try {
            PreparedStatement ps = c.prepareStatement("SELECT CreationCode FROM Customers WHERE Agent = ? AND CreationCode LIKE ?");
            ps.setString(1, agentCode);
            ps.setString(2, "TBL" + agentId + "%");
            ResultSet rs = ps.executeQuery();
            long max = -1;
            while (rs.next()) {
                String tail = rs.getString(1).substring(3 + agentId.length());
                if (tail.matches("\\d{1,18}") && Long.parseLong(tail) > max) {
                    max = Long.parseLong(tail);
                    last = rs.getString(1);
                }
            }
            ps.close();
        } finally {
            c.close();
        }
        return last;
    }

    // The next "C" + 4 digits code.
    private static String nextCode(Connection c) throws SQLException {
        Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("SELECT Code FROM Customers WHERE Code GLOB 'C[0-9]*'");
        int max = 0;
        while (rs.next()) {
            String digits = rs.getString(1).substring(1);
            if (digits.matches("\\d{1,9}"))
                max = Math.max(max, Integer.parseInt(digits));
        }
        st.close();
        return String.format("C%04d", max + 1);
    }

    private static String single(Connection c, String sql, String... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            ps.setString(i + 1, args[i]);
        ResultSet rs = ps.executeQuery();
        String value = rs.next() ? rs.getString(1) : null;
        ps.close();
        return value;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // Each change gets a date after the last one, so that the app's date check sees it.
    private void touch(String name) throws IOException {
        File f = new File(dir, name + ".date");
        long time = System.currentTimeMillis() / 1000 * 1000;
        if (f.exists()) {
            try {
                time = Math.max(time, StandInServer.DATE.get().parse(date(name)).getTime() + 1000);
            } catch (ParseException e) {
                // an unreadable date is replaced
            }
        }
        Files.write(f.toPath(), StandInServer.DATE.get().format(new java.util.Date(time)).getBytes(StandardCharsets.UTF_8));
    }

    // sqlite-jdbc's driver is called directly: DriverManager may not see it from a test's class loader.
    private static Connection open(File file) throws SQLException {
        return new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getPath(), new Properties());
    }

    // Statements end with ";" at the end of a line; "--" lines are comments.
    private static List<String> statements(String script) {
        List<String> list = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            if (line.trim().startsWith("--"))
                continue;
            sb.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                list.add(sb.toString().trim());
                sb.setLength(0);
            }
        }
        return list;
    }
}
