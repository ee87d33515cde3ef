/*
 * A stand-in for the shop's server, which can't be had here; it also stands in for the SMS
 * gateway, by writing each SMS code it sends to its output. It answers the app's form posts in
 * the app's own protocol (lines of "~"-separated fields), keeps devices, accounts, baskets,
 * orders, likes and comments in memory, reads its settings, schools, categories, news, goods and
 * customers from a plain data file, and serves a plain placeholder picture for every picture that
 * file names. The bank's payment page is not part of it.
 *
 * Start: java stubs/ShopServer.java PORT [DATA_FILE]   (PORT 0 takes a free port; the data file
 * defaults to stubs/shop.txt). The app is pointed at it with -Dshop.server=http://127.0.0.1:PORT.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public class ShopServer {
    // the fields of a good's line, after "good"
    static final int NAME = 1, DCOUNT = 3, PRICE = 5, D1 = 6, SELL_COUNT = 15, LIKE_COUNT = 16,
            KINDEX = 18, COMMENT_COUNT = 19, DISCOUNT = 23, DISCOUNT_CDATE = 25, SELL_LIMIT = 26;

    static class Account {
        String mobile, name = "", code, user_icon = "", birth_date = "", location = "", sheba = "", used_code = "";
        int credit;
    }

    static class Device {
        String mobile = "", sms_code = "", invite_code = "";
        Account account;
        int data_version = -1, good_version = -1;
    }

    static class Row {
        Account account;
        int good_index, price, status, code, school_index, school_num, kindex;
        double dcount;
        String cdate, des;
    }

    final Map<String, String> settings = new HashMap<>();
    final List<String> schools = new ArrayList<>(), sublists = new ArrayList<>(), news = new ArrayList<>();
    final Map<Integer, String[]> goods = new LinkedHashMap<>();
    final Set<String> pictures = new HashSet<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Device> devices = new HashMap<>();
    final List<Row> rows = new ArrayList<>();
    final Map<Integer, List<String>> comments = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int good_version = 0, next_row = 1, next_order = 1000;

    public static void main(String[] args) throws IOException {
        ShopServer shop = new ShopServer(args.length > 1 ? args[1] : "stubs/shop.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", shop::handle);
        server.start();
        System.out.println("shop server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    ShopServer(String data_file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(data_file), StandardCharsets.UTF_8)) {
            String[] f = line.split("~", -1);
            if (line.isEmpty() || line.startsWith("#")) continue;
            switch (f[0]) {
                case "setting": settings.put(f[1], f[2]); break;
                case "school": schools.add(line); break;
                case "sublist": sublists.add(line); if (!f[4].isEmpty()) pictures.add("sublist/" + f[4]); break;
                case "news":
                    news.add(line);
                    for (int i : new int[]{3, 6, 7, 8, 9, 10, 11, 12, 13}) if (!f[i].isEmpty()) pictures.add("news/" + f[i]);
                    break;
                case "good":
                    goods.put(Integer.parseInt(f[KINDEX]), f);
                    for (int i = D1; i < D1 + 9; i++) if (!f[i].isEmpty()) pictures.add("good/" + f[i]);
                    break;
                case "account":
                    Account a = new Account();
                    a.mobile = f[1]; a.name = f[2]; a.code = f[3]; a.birth_date = f[4]; a.location = f[5]; a.sheba = f[6];
                    a.credit = Integer.parseInt(f[7]);
                    accounts.put(a.mobile, a);
                    break;
                case "message": pictures.add("message/" + f[1]); break;
                default: throw new IOException("unknown line: " + line);
            }
        }
    }

    // requests are answered one at a time, on the server's one thread
    void handle(HttpExchange exchange) throws IOException {
        byte[] reply = answer(exchange);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
        exchange.close();
    }

    byte[] answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET")) return picture(path);

        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            return upload(p, filePart(body, type.substring(type.indexOf("boundary=") + 9)));
        }
        p.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        String text = action(p.getOrDefault("action", ""), p);
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    String action(String action, Map<String, String> p) {
        Device device = devices.get(p.getOrDefault("password_code", ""));
        Account account = device == null ? null : device.account;
        switch (action) {
            case "password_code": {
                String password_code = token(16);
                devices.put(password_code, new Device());
                return "ok~" + password_code;
            }
            case "data": return data(device, account);
            case "news": {
                StringBuilder out = new StringBuilder();
                for (String line : news) {
                    if (!p.containsKey("kindex") || line.endsWith("~" + p.get("kindex"))) out.append(line).append('\n');
                }
                if (out.length() == 0 && p.containsKey("kindex")) return "no such news";
                return out.toString().trim();
            }
            case "good": {
                StringBuilder out = new StringBuilder();
                if (p.containsKey("kindex")) {
                    for (String line : comments.getOrDefault(Integer.parseInt(p.get("kindex")), List.of())) out.append(line).append('\n');
                } else {
                    for (String[] good : goods.values()) out.append(String.join("~", good)).append('\n');
                }
                return out.toString().trim();
            }
            case "set_mobile": {
                if (device == null) return "unknown device";
                String mobile = p.getOrDefault("mobile", "");
                if (!mobile.matches("\\d{11}")) return "the mobile number must have 11 digits";
                device.mobile = mobile;
                device.invite_code = p.getOrDefault("code", "");
                device.sms_code = String.format("%04d", random.nextInt(10000));
                System.out.println("SMS to " + mobile + ": " + device.sms_code);
                return "ok";
            }
            case "check_received_sms": {
                if (device == null || device.sms_code.isEmpty() || !device.sms_code.equals(p.get("sms_code"))) return "invealid.sms_code";
                device.sms_code = "";
                Account a = accounts.get(device.mobile);
                if (a == null) {
                    a = new Account();
                    a.mobile = device.mobile;
                    a.code = newCode();
                    if (codeOwner(device.invite_code) != null) a.used_code = device.invite_code;
                    accounts.put(a.mobile, a);
                }
                device.account = a;
                return String.join("~", "ok", a.name, a.code, a.user_icon, p.get("password_code"), a.birth_date, a.location, a.sheba, String.valueOf(a.credit));
            }
            case "save_data": {
                if (account == null) return "sign in first";
                String name = clean(p.get("name")), birth_date = clean(p.get("birth_date")), location = clean(p.get("location"));
                if (name.isEmpty() || birth_date.isEmpty() || location.isEmpty()) return "name, birth date and location are needed";
                String code = clean(p.get("code"));
                Account owner = codeOwner(code);
                if (!code.isEmpty() && (owner == null || owner == account)) return "unknown invite code";
                account.name = name;
                account.birth_date = birth_date;
                account.location = location;
                account.sheba = clean(p.get("sheba"));
                account.used_code = code;
                return "ok";
            }
            case "add_basket": return addBasket(account, p);
            case "basket": {
                if (account == null) return "";
                StringBuilder out = new StringBuilder();
                for (Row r : rows) {
                    if (r.account != account) continue;
                    out.append(String.join("~", "basket", String.valueOf(r.good_index), r.cdate, r.des, String.valueOf(r.price),
                            String.valueOf(r.dcount), String.valueOf(r.status), String.valueOf(r.code),
                            String.valueOf(r.school_index), String.valueOf(r.school_num), String.valueOf(r.kindex))).append('\n');
                }
                return out.length() == 0 ? "ok" : out.toString().trim();
            }
            case "end_basket": return endBasket(account, p);
            case "cancel_basket": {
                List<Row> order = order(account, p.get("code"));
                if (order.isEmpty() || order.get(0).status != 1) return "This order is not awaiting payment";
                for (Row r : order) r.status = 4;
                return "ok";
            }
            case "delete_basket": {
                if (account == null) return "sign in first";
                boolean removed = rows.removeIf(r -> r.account == account && r.status == 0 && String.valueOf(r.kindex).equals(p.get("kindex")));
                return removed ? "ok" : "no such row";
            }
            case "like":
            case "dislike": {
                String[] good = goods.get(Integer.parseInt(p.getOrDefault("good_index", "0")));
                if (good == null) return "no such good";
                int count = Math.max(0, Integer.parseInt(good[LIKE_COUNT]) + (action.equals("like") ? 1 : -1));
                good[LIKE_COUNT] = String.valueOf(count);
                good_version++;
                return "ok~" + count;
            }
            case "comment": {
                if (account == null || account.name.isEmpty()) return "sign in first";
                String des = clean(p.get("des"));
                if (des.isEmpty()) return "the comment is empty";
                if ("1".equals(p.get("kind"))) {
                    System.out.println("credit return request from " + account.mobile + ": " + des);
                    return "ok";
                }
                String[] good = goods.get(Integer.parseInt(p.getOrDefault("good_index", "0")));
                if (good == null) return "no such good";
                comments.computeIfAbsent(Integer.parseInt(good[KINDEX]), k -> new ArrayList<>()).add(String.join("~", "comment", des, now(), account.name));
                good[COMMENT_COUNT] = String.valueOf(Integer.parseInt(good[COMMENT_COUNT]) + 1);
                good_version++;
                return "ok";
            }
            case "debug":
                System.out.println("crash report " + p.get("title") + " from " + p.get("password_code") + ":\n" + p.get("description"));
                return "ok";
            default: return null;
        }
    }

    String data(Device device, Account account) {
        StringBuilder out = new StringBuilder();
        for (String key : new String[]{"telegram", "instagram", "moni"}) out.append(key).append('~').append(settings.get(key)).append('\n');
        if (account != null && !account.used_code.isEmpty()) out.append("used_code~").append(account.used_code).append('\n');
        out.append("cdate~").append(now()).append('\n');
        out.append("credit~").append(account == null ? 0 : account.credit).append('\n');
        out.append("shipment~").append(settings.get("shipment")).append('\n');
        out.append("shipment_limit~").append(settings.get("shipment_limit")).append('\n');
        boolean new_data = device == null || device.data_version != 0;
        boolean new_good = device == null || device.good_version != good_version;
        if (device != null) {
            device.data_version = 0;
            device.good_version = good_version;
        }
        out.append("is_new_data~").append(new_data ? 1 : 0).append('\n');
        out.append("is_new_good~").append(new_good ? 1 : 0);
        if (new_data) for (String line : schools) out.append('\n').append(line);
        if (new_data) for (String line : sublists) out.append('\n').append(line);
        return out.toString();
    }

    String addBasket(Account account, Map<String, String> p) {
        if (account == null) return "Please sign in first";
        String[] good = goods.get(Integer.parseInt(p.getOrDefault("good_index", "0")));
        if (good == null) return "This good is no longer sold";
        double dcount = Double.parseDouble(p.getOrDefault("dcount", "0"));
        int stock = Integer.parseInt(good[DCOUNT]);
        double limit = Double.parseDouble(good[SELL_LIMIT]);
        if (dcount <= 0) return "Choose how many";
        if (dcount > stock) return "Only " + stock + " left";
        if (limit > 0 && dcount > limit) return "At most " + good[SELL_LIMIT] + " in one order";
        rows.removeIf(r -> r.account == account && r.status == 0 && r.good_index == Integer.parseInt(good[KINDEX]));
        Row r = new Row();
        r.account = account;
        r.good_index = Integer.parseInt(good[KINDEX]);
        r.dcount = dcount;
        r.price = price(good);
        r.cdate = now();
        r.des = good[NAME];
        r.kindex = next_row++;
        rows.add(r);
        return "ok~" + r.price + "~" + r.cdate + "~" + r.kindex;
    }

    String endBasket(Account account, Map<String, String> p) {
        if (account == null) return "Please sign in first";
        if ("0".equals(p.get("code"))) {
            List<Row> open = order(account, "0");
            if (open.isEmpty()) return "The basket is empty";
            int code = next_order++;
            for (Row r : open) {
                r.code = code;
                r.status = 1;
                r.school_index = Integer.parseInt(p.getOrDefault("school_index", "0"));
                r.school_num = Integer.parseInt(p.getOrDefault("school_num", "0"));
            }
            return "ok~" + code;
        }
        List<Row> order = order(account, p.get("code"));
        if (order.isEmpty() || order.get(0).status != 1) return "This order is not awaiting payment";
        boolean variz = "done".equals(p.get("variz"));
        if (!variz) {
            int sum = 0;
            for (Row r : order) sum += (int) (r.price * r.dcount);
            if (sum < Integer.parseInt(settings.get("shipment_limit"))) sum += Integer.parseInt(settings.get("shipment"));
            if (account.credit < sum) return "Not enough credit";
            account.credit -= sum;
        }
        for (Row r : order) {
            r.status = variz ? 2 : 3;
            String[] good = goods.get(r.good_index);
            if (good == null) continue;
            good[SELL_COUNT] = String.valueOf(Integer.parseInt(good[SELL_COUNT]) + (int) r.dcount);
            good[DCOUNT] = String.valueOf(Math.max(0, Integer.parseInt(good[DCOUNT]) - (int) r.dcount));
        }
        good_version++;
        return variz ? "ok" : "ok~" + account.credit;
    }

    // the account's rows of one order; code 0 is the open basket
    List<Row> order(Account account, String code) {
        List<Row> order = new ArrayList<>();
        for (Row r : rows) {
            if (account != null && r.account == account && String.valueOf(r.code).equals(code)) order.add(r);
        }
        return order;
    }

    // the price after the discount, the way the app shows it
    static int price(String[] good) {
        int price = Integer.parseInt(good[PRICE]);
        double discount = Double.parseDouble(good[DISCOUNT]);
        if (Double.parseDouble(good[DISCOUNT_CDATE]) > 0) discount = Double.parseDouble(good[DISCOUNT_CDATE]);
        return price - (int) (price * discount / 100);
    }

    byte[] upload(Map<String, String> p, byte[] file) {
        Device device = devices.get(p.getOrDefault("password_code", ""));
        if (device == null || device.account == null || !"user".equals(p.get("kind")) || file == null) return "sign in first".getBytes();
        device.account.user_icon = "user_" + device.account.code + ".jpg";
        uploads.put(device.account.user_icon, file);
        return "ok".getBytes();
    }

    byte[] picture(String path) throws IOException {
        String name = path.replaceFirst("^/images/", "").replaceFirst("^/", "");
        if (name.startsWith("user/")) return uploads.get(name.substring(5));
        if (!pictures.contains(name)) return null;
        BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        g.fillRect(0, 0, 320, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // the content of the first file in a multipart body
    static byte[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int head = text.indexOf("filename=");
        if (head < 0) return null;
        int start = text.indexOf("\r\n\r\n", head) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null || form.isEmpty()) return values;
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    Account codeOwner(String code) {
        for (Account a : accounts.values()) if (a.code.equals(code)) return a;
        return null;
    }

    String newCode() {
        String code;
        do code = String.valueOf(100000 + random.nextInt(900000)); while (codeOwner(code) != null);
        return code;
    }

    String token(int length) {
        StringBuilder token = new StringBuilder();
        while (token.length() < length) token.append(Integer.toHexString(random.nextInt(16)));
        return token.toString();
    }

    // text the protocol can carry: no field separators, line breaks as "::"
    static String clean(String text) {
        return text == null ? "" : text.trim().replace("~", "-").replace("\r", "").replace("\n", "::");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }
}
