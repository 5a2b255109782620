/*
 * Stands in for the company's servers (the company base and each company's Ws_string base, the
 * location, log, token and GPS hosts and the bad-address host) in runs and tests. It answers the
 * app's calls from data.json beside this file (or the file named by -Dmyway.server.data) and keeps
 * every report in a list: GET /recorded, or CompanyServer.recorded().
 * Tests: CompanyServer.start(0); CompanyServer.setProperties(); (before the application starts).
 * Trip and station times are "HH:mm" or "now+N"/"now-N" minutes; "day" is the offset from today.
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class CompanyServer {

    static class Company { String code, name, logo, path; LinkedHashMap<String, String> profile; }
    static class Driver { String sim, company, internal, external, phone; List<String> cards = new ArrayList<>(); }
    static class Passenger { String code, first, last, phone, phone2 = "", department = ""; int status; List<String> cards = new ArrayList<>(); }
    static class Station { String code, time, city, street, house = "", remark = "", lat, lon, pickup = "0"; List<Passenger> passengers = new ArrayList<>(); }
    static class Trip { String code, company, driver, start, end, description, acc_name, department = "", long_remarks = "", short_remarks = ""; int day, status; List<Station> stations = new ArrayList<>(); }
    static class Message { String code, text, verify_driver; }
    static class Data { List<Company> companies; List<Driver> drivers; List<Trip> trips; List<Message> messages; LinkedHashMap<String, String> ad, settings, card_ok, card_refused; }

    private static HttpServer server;
    private static Data data;
    private static final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the server once on 127.0.0.1 (port 0 = a free port) and returns its port. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            reset();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", CompanyServer::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    /** Points every host setting of the app at this server. */
    public static void setProperties() {
        String host = "127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("myway.base_url", "http://" + host + "/");
        System.setProperty("myway.location_url", "http://" + host + "/");
        System.setProperty("myway.fc_url", "http://" + host + "/");
        System.setProperty("myway.log_url", "http://" + host + "/");
        System.setProperty("myway.gps_url", "http://" + host + "/api/driver/location");
        System.setProperty("myway.transit_api", host);
    }

    /** Reloads the data file (statuses and SIM bindings back to it) and forgets the reports. */
    public static synchronized void reset() throws IOException {
        String file = System.getProperty("myway.server.data", "stubs/server/server/data.json");
        data = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), Data.class);
        recorded.clear();
    }

    /** The reports received so far, one line each: method, path and query, form body. */
    public static List<String> recorded() {
        synchronized (recorded) {
            return new ArrayList<>(recorded);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("CompanyServer on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
        String body = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
        String[] p = path.substring(1).split("/");
        String name = p.length > 1 && p[1].startsWith("ws_") ? p[1] : p[p.length - 1];
        String line = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        String type = "text/xml; charset=utf-8", answer;
        byte[] bytes = null;
        int code = 200;
        try {
            synchronized (CompanyServer.class) {
                answer = answer(name, p, query, "http://" + ex.getRequestHeaders().getFirst("Host"), line);
            }
            if (answer == null && path.endsWith(".png")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);
                bytes = png.toByteArray();
                type = "image/png";
            } else if (answer == null) {
                recorded.add("UNKNOWN " + line);
                code = 404;
                answer = "unknown";
            } else if (answer.startsWith("{")) {
                type = "application/json; charset=utf-8";
            } else if (name.equals("recorded")) {
                type = "text/plain; charset=utf-8";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            answer = String.valueOf(e);
        }
        if (bytes == null)
            bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** The answer to one call, or null for a path this server does not know. */
    private static String answer(String name, String[] p, String query, String base, String line) {
        StringBuilder x = new StringBuilder("<NewDataSet>");
        // The trip that a call names by its code, for the calls that name one.
        Trip named = p.length > 2 ? trip(p[2]) : null;
        switch (name) {
            case "ws_check_by_id":
                for (Driver d : data.drivers)
                    if (p.length > 2 && p[2].equals(d.sim))
                        account(x, d, base);
                break;
            case "ws_check_smartphone_login":
                for (Driver d : data.drivers)
                    if (p.length > 4 && p[2].equals(d.company) && p[3].equals(d.external) && p[4].equals(d.phone))
                        account(x, d, base);
                break;
            case "ws_update_driver_unique_id":
                recorded.add(line);
                for (Driver d : data.drivers)
                    if (d.internal.equals(p[2]))
                        d.sim = p[3];
                break;
            case "ws_myday_ads":
                for (Map.Entry<String, String> e : data.ad.entrySet())
                    el(x, e.getKey(), e.getKey().equals("ads_pic") ? url(base, e.getValue()) : e.getValue());
                break;
            case "ws_smartphone_magnetic_driver":
                recorded.add(line);
                Driver driver = null;
                for (Driver d : data.drivers)
                    if (d.cards.contains(p[2]))
                        driver = d;
                card(x, driver == null ? data.card_refused : data.card_ok);
                el(x, "Driver_code", driver == null ? "" : driver.external);
                el(x, "Can_continue", driver == null ? "0" : "1");
                break;
            case "ws_smartphone_get_lines":
                for (Trip t : data.trips)
                    if (company(p[0]) == company(t.company) && t.driver.equals(p[2]) && date(t).toString().equals(p[3]))
                        trip(x, t, t.status);
                break;
            case "ws_smartphone_get_line_details":
                if (named != null)
                    trip(x, named, detailsStatus(named));
                break;
            case "ws_smartphone_update_driver_action":
                recorded.add(line);
                int status = Integer.parseInt(p[3]);
                if (named != null && (status == 1 || status == 2 || status == 3 || status == 5))
                    named.status = status == 5 ? 5 : status + 1;
                el(x, "Result", "1");
                break;
            case "ws_smartphone_get_line_stations":
                if (named != null)
                    for (int i = 0; i < named.stations.size(); i++) {
                        Station s = named.stations.get(i);
                        el(x, "Station_code", s.code);
                        el(x, "Station_index", String.valueOf(i + 1));
                        el(x, "Start_time", time(named, s.time).toLocalTime().toString());
                        el(x, "Station_city", s.city);
                        el(x, "Station_Street", s.street);
                        if (!s.house.isEmpty())
                            el(x, "Station_House", s.house);
                        if (!s.remark.isEmpty())
                            el(x, "Station_remark", s.remark);
                        el(x, "Pass_Qty", String.valueOf(s.passengers.size()));
                        el(x, "Station_Lat", s.lat);
                        el(x, "Station_Lon", s.lon);
                        el(x, "Line_date", date(named).toString());
                        el(x, "is_pickup", s.pickup);
                        x.append("<EndRow/>");
                    }
                break;
            case "ws_smartphone_get_station_passengers":
                for (Trip t : data.trips)
                    for (Station s : t.stations)
                        if (s.code.equals(p[2]))
                            for (Passenger ps : s.passengers) {
                                el(x, "pass_internal_code", ps.code);
                                el(x, "last_name", ps.last);
                                el(x, "first_name", ps.first);
                                el(x, "pass_phone", ps.phone);
                                el(x, "pass_phone_2", ps.phone2);
                                x.append("<EndRow/>");
                            }
                break;
            case "ws_smartphone_get_all_passengers":
                if (named != null)
                    for (int i = 0; i < named.stations.size(); i++) {
                        Station s = named.stations.get(i);
                        x.append("<station>");
                        el(x, "station_code", s.code);
                        el(x, "station_index", String.valueOf(i + 1));
                        el(x, "start_time", time(named, s.time).toLocalTime().toString());
                        el(x, "station_city", s.city);
                        el(x, "station_street", s.street);
                        el(x, "station_house", s.house);
                        el(x, "station_remark", s.remark);
                        el(x, "pass_qty", String.valueOf(s.passengers.size()));
                        for (Passenger ps : s.passengers) {
                            x.append("<passenger>");
                            el(x, "pass_internal_code", ps.code);
                            el(x, "pass_department_name", ps.department);
                            el(x, "status", String.valueOf(ps.status));
                            el(x, "last_name", ps.last);
                            el(x, "first_name", ps.first);
                            el(x, "pass_phone", ps.phone);
                            el(x, "pass_phone_2", ps.phone2);
                            x.append("</passenger>");
                        }
                        x.append("</station>");
                    }
                break;
            case "ws_smartphone_magnetic_passenger":
                recorded.add(line);
                Passenger found = null;
                if (named != null)
                    for (Station s : named.stations)
                        for (Passenger ps : s.passengers)
                            if (ps.code.equals(p[3]) || ps.cards.contains(p[3]))
                                found = ps;
                if (found != null)
                    found.status = 1;
                card(x, found == null ? data.card_refused : data.card_ok);
                el(x, "Passenger_name", found == null ? "" : found.first + " " + found.last);
                break;
            case "ws_smartphone_fixed_messages":
                for (Message m : data.messages) {
                    el(x, "fixed_msg_code", m.code);
                    el(x, "msg_description", m.text);
                    el(x, "verify_driver", m.verify_driver);
                    x.append("<EndRow/>");
                }
                break;
            case "ws_smartphone_fixed_message":
            case "ws_smartphone_set_location":
            case "ws_smartphone_station_alert":
            case "ws_smartphone_register":
            case "ws_clear_driver_sms_alert":
                recorded.add(line);
                el(x, "Result", "1");
                break;
            case "getAll":
                StringBuilder j = new StringBuilder("{\"err\":0,\"data\":{\"settings\":[");
                int id = 0;
                for (Map.Entry<String, String> e : data.settings.entrySet())
                    j.append(id++ > 0 ? "," : "").append(new Gson().toJson(Map.of("ID", "" + id, "Key", e.getKey(), "Value", e.getValue())));
                return j.append("]}}").toString();
            case "getToken":
                recorded.add(line);
                return "{\"err\":0,\"token\":\"token-" + query.replaceAll(".*driver_id=([^&]*).*", "$1") + "\"}";
            case "saveLog":
            case "sendBadAddress":
            case "location":
                recorded.add(line);
                return "{\"err\":0}";
            case "recorded":
                return String.join("\n", recorded()) + "\n";
            default:
                return null;
        }
        return x.append("</NewDataSet>").toString();
    }

    /** One account of the SIM-check and login answers, from company_code to mobile_phone. */
    private static void account(StringBuilder x, Driver d, String base) {
        Company c = company(d.company);
        el(x, "company_code", c.code);
        el(x, "company_name", c.name);
        el(x, "company_logo", url(base, c.logo));
        el(x, "Internal_code", d.internal);
        el(x, "External_code", d.external);
        el(x, "Ws_string", base + "/" + c.path);
        for (Map.Entry<String, String> e : c.profile.entrySet())
            el(x, e.getKey(), e.getValue());
        el(x, "mobile_phone", d.phone);
        x.append("<EndRow/>");
    }

    private static void trip(StringBuilder x, Trip t, int status) {
        int passengers = 0;
        for (Station s : t.stations)
            passengers += s.passengers.size();
        el(x, "Line_code", t.code);
        el(x, "Acc_name", t.acc_name);
        el(x, "Order_start_time", time(t, t.start).toLocalTime().toString());
        el(x, "Order_End_time", time(t, t.end).toLocalTime().toString());
        el(x, "Line_Description", t.description);
        el(x, "Line_status", String.valueOf(status));
        el(x, "Pass_Qty", String.valueOf(passengers));
        el(x, "long_remarks", t.long_remarks);
        el(x, "short_remarks", t.short_remarks);
        el(x, "Line_date", date(t).toString());
        el(x, "department_name", t.department);
        x.append("<EndRow/>");
    }

    /**
     * The recorded status while now is inside the window for the trip's next report, else 0:
     * a trip not started yet from min_before_start before its start to min_after_start after it,
     * a started one from min_before_start before its start to min_after_end after its end.
     */
    private static int detailsStatus(Trip t) {
        Company c = company(t.company);
        LocalDateTime now = LocalDateTime.now(), start = time(t, t.start), end = time(t, t.end);
        if (end.isBefore(start))
            end = end.plusDays(1);
        LocalDateTime from = start.minusMinutes(Integer.parseInt(c.profile.getOrDefault("min_before_start", "0")));
        LocalDateTime to = t.status < 3 ? start.plusMinutes(Integer.parseInt(c.profile.getOrDefault("min_after_start", "0")))
                : end.plusMinutes(Integer.parseInt(c.profile.getOrDefault("min_after_end", "0")));
        return now.isBefore(from) || now.isAfter(to) ? 0 : t.status;
    }

    private static LocalDate date(Trip t) {
        return LocalDate.now().plusDays(t.day);
    }

    /** "HH:mm", or "now+N" / "now-N" minutes from now, on the trip's date. */
    private static LocalDateTime time(Trip t, String time) {
        LocalTime at = time.startsWith("now") ? LocalTime.now().truncatedTo(ChronoUnit.MINUTES).plusMinutes(Integer.parseInt(time.substring(3)))
                : LocalTime.parse(time);
        return date(t).atTime(at);
    }

    private static Trip trip(String code) {
        for (Trip t : data.trips)
            if (t.code.equals(code))
                return t;
        return null;
    }

    /** The company of that code, or of that Ws_string path. */
    private static Company company(String codeOrPath) {
        for (Company c : data.companies)
            if (c.code.equals(codeOrPath) || c.path.equals(codeOrPath))
                return c;
        return null;
    }

    private static void card(StringBuilder x, Map<String, String> fields) {
        for (Map.Entry<String, String> e : fields.entrySet())
            el(x, e.getKey(), e.getValue());
    }

    private static String url(String base, String value) {
        return value.startsWith("/") ? base + value : value;
    }

    private static void el(StringBuilder x, String tag, String text) {
        x.append('<').append(tag).append('>').append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(tag).append('>');
    }
}
