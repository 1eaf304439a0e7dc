/*
 * Answers the app's requests under /api/v2/ from lists read once from a data file whose dates
 * count from today, so one file yields current-looking data on any day. Errors go out as their
 * status code with a JSON message, wrapped in an inner object for the counter/send path and failed
 * counter lookups there. handle is synchronized, so readings added by counter/send and history
 * reads never overlap.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN for the utility's API server (shared/API.md), for running and testing the app on this
 * machine: plain JDK, started with `java stubs/ApiServer.java [port] [data file]` (8765 and
 * stubs/data.txt by default). It answers from the accounts, counters and readings of the data file
 * and keeps the readings that counter/send adds in memory.
 *
 * Data file, one record a line, fields split by '|' ('#' starts a comment); a date is yyyy-MM-dd,
 * a number of days from today, or NmD, day D of the month N months from this one (-2m15):
 *   account|id|personal account|description|question|answer|is_mosoblerc (0/1)
 *   counter|id|account id|nameType|name|serial number|tariffs|unit|limit_value|canSend (0/1)|canSendDataMessage|shutdownCause|dateVerification|counterTypeId
 *   reading|counter id|date|value|night value|peak value
 */
public class ApiServer {
    public static final String PREFIX = "/api/v2/";

    private final List<String[]> accounts = new ArrayList<>();
    private final List<String[]> counters = new ArrayList<>();
    private final List<Reading> readings = new ArrayList<>();

    static class Reading {
        String counterId;
        LocalDate date;
        double[] values;

        Reading(String counterId, LocalDate date, double[] values) {
            this.counterId = counterId;
            this.date = date;
            this.values = values;
        }
    }

    static class ApiError extends Exception {
        final int code;
        final boolean nested;

        ApiError(int code, String message, boolean nested) {
            super(message);
            this.code = code;
            this.nested = nested;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data.txt");
        start(port, data);
        System.out.println("API stand-in on http://127.0.0.1:" + port + PREFIX + " serving " + data);
    }

    public static HttpServer start(int port, Path data) throws IOException {
        ApiServer api = new ApiServer();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("account")) api.accounts.add(f);
            else if (f[0].equals("counter")) api.counters.add(f);
            else if (f[0].equals("reading"))
                api.readings.add(new Reading(f[1], date(f[2]), new double[]{num(f[3]), num(f[4]), num(f[5])}));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, api::handle);
        server.start();
        return server;
    }

    private static LocalDate date(String s) {
        if (s.matches("-?\\d+")) return LocalDate.now().plusDays(Long.parseLong(s));
        if (s.matches("-?\\d+m\\d+")) // day D of the month N months from this one: NmD
            return LocalDate.now().plusMonths(Long.parseLong(s.split("m")[0])).withDayOfMonth(Integer.parseInt(s.split("m")[1]));
        return LocalDate.parse(s);
    }

    private static double num(String s) {
        return s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String reply;
        int code = 200;
        try {
            Map<String, String> p = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = answer(ex.getRequestURI().getPath().substring(PREFIX.length()), p);
        } catch (ApiError e) {
            code = e.code;
            reply = "{\"error\":" + (e.nested ? "{\"message\":" + str(e.getMessage()) + "}" : str(e.getMessage())) + "}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, String> p) throws ApiError {
        switch (path) {
            case "account/question":
                return "{\"question\":" + str(account(p.get("personalAccount"))[4]) + "}";
            case "account/add": {
                String[] a = account(p.get("personalAccount"));
                if (!a[5].equalsIgnoreCase(String.valueOf(p.get("answer")).trim()))
                    throw new ApiError(403, "Неверный ответ на контрольный вопрос", false);
                return "{\"accountId\":" + str(a[1]) + ",\"personalAccount\":" + str(a[2]) + ",\"description\":" + str(a[3])
                        + ",\"is_mosoblerc\":" + a[6].equals("1") + "}";
            }
            case "counter/list": {
                String id = p.get("accountId");
                if (accounts.stream().noneMatch(a -> a[1].equals(id))) throw new ApiError(404, "Лицевой счёт не найден", false);
                StringBuilder sb = new StringBuilder();
                for (String[] c : counters) {
                    if (!c[2].equals(id)) continue;
                    sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":").append(str(c[1])).append(",\"accountId\":").append(str(c[2]))
                            .append(",\"canSend\":").append(c[9]).append(",\"canSendDataMessage\":").append(str(c[10]))
                            .append(",\"shutdownCause\":").append(str(c[11])).append(",\"counterTypeId\":").append(str(c[13]))
                            .append(",\"dateVerification\":").append(str(c[12].isEmpty() ? "" : date(c[12]).toString()))
                            .append(",\"limit_value\":").append(c[8]).append(",\"nameType\":").append(str(c[3]))
                            .append(",\"name\":").append(str(c[4])).append(",\"serialNumber\":").append(str(c[5]))
                            .append(",\"tariffs\":").append(c[6]).append("}");
                }
                return "{\"counters\":[" + sb + "]}";
            }
            case "counter/values": {
                String[] c = counter(p, false);
                Reading r = before(c[1], LocalDate.now().withDayOfMonth(1));
                return "{\"dateUntil\":" + (r == null ? "null" : str(r.date.toString())) + ",\"unit\":" + str(c[7]) + values(r, "counter_value", "_n", "_p") + "}";
            }
            case "counter/lastSendValues": {
                Reading r = before(counter(p, false)[1], LocalDate.MAX);
                return "{\"date\":" + (r == null ? "null" : str(r.date.toString())) + values(r, "counter_value", "_n", "_p") + "}";
            }
            case "counter/send": {
                String[] c = counter(p, true);
                if (!c[9].equals("1"))
                    throw new ApiError(403, c[10].isEmpty() ? "Передача показаний по счётчику недоступна" : c[10], true);
                Reading last = before(c[1], LocalDate.now().withDayOfMonth(1));
                String[] names = {"newValue", "valueNight", "valuePeak"};
                double[] v = new double[3];
                for (int i = 0; i < Integer.parseInt(c[6]); i++) {
                    try {
                        v[i] = Double.parseDouble(p.get(names[i]));
                    } catch (RuntimeException e) {
                        throw new ApiError(400, "Не указаны показания " + names[i], true);
                    }
                    if (last != null && v[i] < last.values[i])
                        throw new ApiError(400, "Показания меньше предыдущих", true);
                }
                readings.add(new Reading(c[1], LocalDate.now(), v));
                return "{\"success\":true}";
            }
            case "counter/history":
            case "counter/month_hist": {
                String id = counter(p, false)[1];
                boolean month = path.equals("counter/month_hist");
                YearMonth only = month ? YearMonth.from(LocalDate.parse(String.valueOf(p.get("month")))) : null;
                List<Reading> own = new ArrayList<>();
                for (Reading r : readings) if (r.counterId.equals(id)) own.add(r);
                own.sort((a, b) -> a.date.compareTo(b.date));
                // a row a reading of the month (month_hist), or the last reading of each month (history)
                TreeMap<String, Reading> rows = new TreeMap<>();
                Map<String, Reading> previous = new LinkedHashMap<>();
                Map<YearMonth, Integer> counts = new LinkedHashMap<>();
                Reading prev = null;
                Reading monthStart = null;
                for (int i = 0; i < own.size(); i++) {
                    Reading r = own.get(i);
                    YearMonth ym = YearMonth.from(r.date);
                    if (prev == null || !YearMonth.from(prev.date).equals(ym)) monthStart = prev;
                    counts.merge(ym, 1, Integer::sum);
                    String key = month ? r.date + "#" + String.format("%05d", i) : ym.toString();
                    if (!month || ym.equals(only)) {
                        rows.put(key, r);
                        previous.put(key, month ? prev : monthStart);
                    }
                    prev = r;
                }
                StringBuilder sb = new StringBuilder();
                for (String key : rows.descendingKeySet()) {
                    Reading r = rows.get(key);
                    Reading b = previous.get(key);
                    sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":").append(str(id + "-" + key))
                            .append(",\"counterId\":").append(str(id)).append(",\"dateUntil\":").append(str(r.date.toString()))
                            .append(values(r, "sendedValue", "_N", "_P"));
                    for (int i = 0; i < 3; i++)
                        sb.append(",\"difference").append(new String[]{"", "_N", "_P"}[i]).append("\":")
                                .append(b == null ? 0 : Math.round((r.values[i] - b.values[i]) * 1000) / 1000.0);
                    sb.append(",\"detailCnt\":").append(month ? 1 : counts.get(YearMonth.from(r.date))).append("}");
                }
                return "{\"counterHistory\":[" + sb + "]}";
            }
            default:
                throw new ApiError(404, "Неизвестный запрос " + path, false);
        }
    }

    private String[] account(String personal) throws ApiError {
        for (String[] a : accounts) if (a[2].equals(personal)) return a;
        throw new ApiError(404, "Лицевой счёт не найден", false);
    }

    private String[] counter(Map<String, String> p, boolean nested) throws ApiError {
        for (String[] c : counters)
            if (c[1].equals(p.get("counterId")) && c[2].equals(p.get("accountId"))) return c;
        throw new ApiError(404, "Счётчик не найден", nested);
    }

    /** The newest reading of the counter dated before the day. */
    private Reading before(String counterId, LocalDate day) {
        Reading res = null;
        for (Reading r : readings)
            if (r.counterId.equals(counterId) && r.date.isBefore(day) && (res == null || !r.date.isBefore(res.date))) res = r;
        return res;
    }

    private static String values(Reading r, String name, String night, String peak) {
        double[] v = r == null ? new double[3] : r.values;
        return ",\"" + name + "\":" + v[0] + ",\"" + name + night + "\":" + v[1] + ",\"" + name + peak + "\":" + v[2];
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** The app's request body: one JSON object of string values. */
    static Map<String, String> parse(String json) throws ApiError {
        Map<String, String> res = new LinkedHashMap<>();
        int[] at = {json.indexOf('{') + 1};
        if (at[0] == 0) throw new ApiError(400, "Ожидался объект JSON", false);
        while (true) {
            skip(json, at);
            if (at[0] >= json.length() || json.charAt(at[0]) == '}') return res;
            String key = string(json, at);
            skip(json, at);
            at[0]++; // ':'
            skip(json, at);
            res.put(key, string(json, at));
            skip(json, at);
            if (at[0] < json.length() && json.charAt(at[0]) == ',') at[0]++;
        }
    }

    private static void skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    private static String string(String s, int[] at) throws ApiError {
        if (at[0] >= s.length() || s.charAt(at[0]) != '"') throw new ApiError(400, "Ожидалась строка JSON", false);
        StringBuilder sb = new StringBuilder();
        for (int i = at[0] + 1; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') {
                at[0] = i + 1;
                return sb.toString();
            }
            if (ch == '\\') {
                char e = s.charAt(++i);
                if (e == 'u') {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } else sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            } else sb.append(ch);
        }
        throw new ApiError(400, "Незакрытая строка JSON", false);
    }
}
