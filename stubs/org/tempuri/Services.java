/*
 * Working replacement for the company's web service (Services.asmx, SOAP 1.1, namespace
 * http://tempuri.org/), which can't be had here. Its state is in memory, seeded from
 * services.tsv; every answer is computed from that state and the request. It reads and writes
 * its envelopes with the SOAP client's SoapEnvelope.
 * It serves HTTPS with the key in javax.net.ssl.keyStore (the build makes target/service.p12).
 * Run: java -Djavax.net.ssl.keyStore=target/service.p12 -Djavax.net.ssl.keyStorePassword=changeit
 *      -cp target/classes org.tempuri.Services [port] [data file]
 */
package org.tempuri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class Services implements HttpHandler {
    static final String NAMESPACE = "http://tempuri.org/";

    public static class Employee {
        public String id, code, name, user, password;
        public final Map<String, Integer> balance = new LinkedHashMap<>();
        public final List<Date[]> leaves = new ArrayList<>();
        public final Map<String, String> worklog = new HashMap<>();
        public Date checkedIn, checkedOut;
        public String latitude, longitude, rowTime, roundedTime, deviceToken;
    }

    public final Map<String, Employee> employees = new LinkedHashMap<>();
    public final List<String[]> leaveTypes = new ArrayList<>();
    private HttpsServer server;

    /**
     * Reads tab-separated lines whose first field picks the kind. A balance line must follow its
     * employee line, or get gives null and the constructor throws. Unknown kinds are skipped, and
     * a repeated employee id replaces the earlier one.
     */
    public Services(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("employee")) {
                Employee employee = new Employee();
                employee.id = f[1];
                employee.code = f[2];
                employee.name = f[3];
                employee.user = f[4];
                employee.password = f[5];
                employees.put(employee.id, employee);
            } else if (f[0].equals("leave")) {
                leaveTypes.add(new String[]{f[1], f[2], f[3]});
            } else if (f[0].equals("balance")) {
                employees.get(f[1]).balance.put(f[2], Integer.parseInt(f[3]));
            }
        }
    }

    public static Services start(int port, File data) throws Exception {
        Services services = new Services(data);
        services.server = HttpsServer.create(new InetSocketAddress(port), 0);
        // SSLContext.getDefault takes its key from the javax.net.ssl.keyStore system properties,
        // so they must be set before start.
        services.server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        services.server.createContext("/Services.asmx", services);
        services.server.start();
        return services;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443, new File(args.length > 1 ? args[1] : "stubs/services.tsv"));
    }

    /**
     * Each request's operation is the body element's local name and its child elements become
     * params. When two children share a name, the last one wins.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        SoapEnvelope envelope = new SoapEnvelope(SoapEnvelope.VER11);
        int status = 200;
        try {
            envelope.parse(exchange.getRequestBody());
            Element request = (Element) envelope.bodyIn;
            String operation = request.getLocalName();
            Map<String, String> params = new HashMap<>();
            for (Node node = request.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    params.put(node.getLocalName(), node.getTextContent());
                }
            }
            // The result is escaped because the JSON text sits inside XML.
            envelope.bodyOut = "<" + operation + "Response xmlns=\"" + NAMESPACE + "\"><" + operation + "Result>"
                    + escape(answer(operation, params)) + "</" + operation + "Result></" + operation + "Response>";
        } catch (Exception e) {
            status = 500;
            envelope.bodyOut = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soap:Fault>";
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + envelope.write()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        // The length is the UTF-8 byte count, not the string length, so non-ASCII text is sent
        // whole.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Requests share this in-memory state, so access is serialized. Codes returned: "000" ok,
     * "001" already done, "011" leave overlap, "111" unknown EmpId, "403" refused.
     */
    synchronized String answer(String operation, Map<String, String> params) throws Exception {
        if (operation.equals("AuthenticateUser")) {
            for (Employee employee : employees.values()) {
                if (employee.user.equals(params.get("Username")) && employee.password.equals(params.get("Password"))) {
                    return json("EmpId", employee.id, "EmpName", employee.name, "EmpImage", "", "EmpCode", employee.code);
                }
            }
            return "403";
        }
        if (operation.equals("LeaveTypes")) {
            List<String> types = new ArrayList<>();
            for (String[] type : leaveTypes) {
                types.add(json("LeaveTypesId", type[0], "LeaveTypes", type[1], "NoOfDays", type[2]));
            }
            return types.toString();
        }
        Employee employee = employees.get(params.get("EmpId"));
        if (employee == null) {
            return "111";
        }
        // A check-in from an earlier day clears both punches, so each day starts unpunched. Days
        // compare as formatted strings in the default time zone.
        String today = day(new Date());
        if (employee.checkedIn != null && !day(employee.checkedIn).equals(today)) {
            employee.checkedIn = employee.checkedOut = null;
        }
        switch (operation) {
            case "LoginStatus":
                return punchState(employee, "000");
            case "CheckinTime":
                // A second check-in keeps the first time and reports both punches with "001".
                if (employee.checkedIn != null) {
                    return punchState(employee, "001");
                }
                employee.checkedIn = new Date();
                employee.latitude = params.get("GeoLatitude");
                employee.longitude = params.get("GeoLongitude");
                return punchState(employee, "000");
            case "CheckoutTime":
                if (employee.checkedIn == null) {
                    return "403";
                }
                if (employee.checkedOut != null) {
                    return punchState(employee, "001");
                }
                employee.checkedOut = new Date();
                employee.rowTime = params.get("Rowtime");
                employee.roundedTime = params.get("Roundedtime");
                return punchState(employee, "000");
            case "RemainingLeaves":
                List<String> balances = new ArrayList<>();
                for (Map.Entry<String, Integer> balance : employee.balance.entrySet()) {
                    // LeaveTypesId and EmpId go out unquoted, so they must be numeric text for the
                    // JSON to parse. List.toString yields "[a, b]", and "[]" when there are no
                    // balances.
                    balances.add("{\"LeaveTypesId\":" + balance.getKey() + ",\"EmpId\":" + employee.id
                            + ",\"RemainingLeave\":\"" + balance.getValue() + "\"}");
                }
                return balances.toString();
            case "ApplyLeave":
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                Date from = format.parse(params.get("DateFrom").trim()), to = format.parse(params.get("DateTo").trim());
                for (Date[] leave : employee.leaves) {
                    // Bounds are inclusive, so a request starting on the last day of an existing
                    // leave counts as overlapping.
                    if (!from.after(leave[1]) && !to.before(leave[0])) {
                        return "011";
                    }
                }
                employee.leaves.add(new Date[]{from, to});
                // An unseen type starts at minus NoOfDays, and balances may go negative. For
                // example, a balance of 5 with NoOfDays 2 becomes 3.
                employee.balance.merge(params.get("LeaveTypesId"), -Integer.parseInt(params.get("NoOfDays")), Integer::sum);
                return "000";
            case "DailyWorkLog":
                if (today.equals(employee.worklog.get("day"))) {
                    return "001";
                }
                employee.worklog.putAll(params);
                // Written after putAll so a param named day cannot replace the stored date.
                employee.worklog.put("day", today);
                return "000";
            case "RegisterDevice":
                employee.deviceToken = params.get("RegisterDevice");
                return "000";
            default:
                throw new IllegalArgumentException("Unknown operation " + operation);
        }
    }

    private String punchState(Employee employee, String status) {
        return json("Status", status, "CheckedInTime", time(employee.checkedIn), "CheckedOutTime", time(employee.checkedOut));
    }

    private static String time(Date date) {
        return date == null ? "" : new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(date);
    }

    private static String day(Date date) {
        return new SimpleDateFormat("MM-dd-yyyy").format(date);
    }

    /**
     * Takes key, value pairs, and an odd count throws. Backslashes are escaped before quotes so
     * the added backslashes are not doubled. Keys are not escaped.
     */
    private static String json(String... keyValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            json.append(i == 0 ? "" : ",").append('"').append(keyValues[i]).append("\":\"")
                    .append(keyValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }

    private static String escape(String text) {
        // & goes first so the entities added for < and > are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
