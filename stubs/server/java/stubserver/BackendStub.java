// A stand-in for the app's backend, which can't be had here. It answers the app's calls from
// in-memory state on the JDK's built-in HTTP server; the worker app's side is played through
// public methods (accept, submitFee, ...).
package stubserver;

import static stubserver.Json.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {

    static final String COOKIE = "ZSFSESSION";
    static final ZoneId ZONE = ZoneId.systemDefault();
    private static final Pattern APPOINT =
            Pattern.compile("(\\d{1,2})月(\\d{1,2})日.*?(\\d{1,2})[点时:：](?:(\\d{1,2})|(半))?");
    private static final Object NOT_FOUND = new Object();

    /** A worker from workers.csv. */
    static final class Worker {
        int id;
        String name, mobile, city;
        boolean online;
    }

    /** One dispatch ("news") of an order to a worker. */
    static final class News {
        int id, needId, workerId, status, payCalcMode, confirmStatus, submitFee, newsStatus;
        long createTime, viewMobileTime, deleteTime, submitTime, confirmTime;
        String photoUrl = "";
    }

    /** A customer's order ("need"): the /addneed parameters plus its dispatches. */
    static final class Order {
        int id, status, wantPay, havePaid, acceptedWorkerId, grAssigned, grNeedId;
        int evaluateScore, evaluatedWorkerId;
        long submitTime, appointTimestamp, evaluateTime;
        String evaluateComment = "";
        Map<String, String> params;
        News current;
        final List<News> history = new ArrayList<>();

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }
    }

    /** Answers a call with code 0 and this message; public methods throw it for unknown ids. */
    static final class Refusal extends IllegalArgumentException {
        Refusal(String msg) {
            super(msg);
        }
    }

    private final Properties settings = new Properties();
    private final List<Worker> workers = new ArrayList<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<String, String[]> sessions = new HashMap<>(); // id -> {mobile, code}
    private final Map<String, String> outbox = new HashMap<>();     // mobile -> latest code
    private final List<byte[]> uploads = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextNewsId = 1;
    private int nextGrNeedId = 10001;
    private Map<String, String> lastOrder = new LinkedHashMap<>();
    private HttpServer server;
    private ExecutorService pool;

    /** Loads workers.csv and settings.properties (both UTF-8) from dir. */
    public BackendStub(Path dir) {
        try (Reader r = Files.newBufferedReader(dir.resolve("settings.properties"), StandardCharsets.UTF_8)) {
            settings.load(r);
            List<String> lines = Files.readAllLines(dir.resolve("workers.csv"), StandardCharsets.UTF_8);
            for (String line : lines.subList(1, lines.size())) {
                String[] f = line.replace("\uFEFF", "").split(",");
                if (f.length < 5) {
                    continue;
                }
                Worker w = new Worker();
                w.id = Integer.parseInt(f[0].trim());
                w.name = f[1].trim();
                w.mobile = f[2].trim();
                w.city = f[3].trim();
                w.online = "1".equals(f[4].trim());
                workers.add(w);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        BackendStub stub = new BackendStub(Paths.get(args.length > 1 ? args[1] : "stubs/server"));
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(stub.baseUrl());
    }

    /** Binds 127.0.0.1:port (0 = any free port) and returns the port. */
    public synchronized int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The live settings: changes apply to the following calls. */
    public Properties settings() {
        return settings;
    }

    // ---- the worker app's side and state accessors ----

    /** The latest SMS code sent to mobile, or null. */
    public synchronized String smsCode(String mobile) {
        return outbox.get(mobile);
    }

    /** Going online dispatches the waiting orders of the worker's city. */
    public synchronized void setOnline(int workerId, boolean online) {
        Worker w = worker(workerId);
        w.online = online;
        if (online) {
            for (Order o : orders.values()) {
                if (o.status == 0 && norm(o.p("city")).equals(norm(w.city))) {
                    dispatch(o, pick(o, false, false));
                }
            }
        }
    }

    public synchronized void accept(int needId, int payCalcMode) {
        Order o = find(needId);
        News n = current(o);
        n.viewMobileTime = now();
        n.payCalcMode = payCalcMode;
        o.acceptedWorkerId = n.workerId;
    }

    public synchronized void giveUp(int needId) {
        current(find(needId)).status = 1;
    }

    public synchronized void submitFee(int needId, int fee) {
        News n = current(find(needId));
        n.submitTime = now();
        n.submitFee = fee;
        n.confirmStatus = 0;
        n.confirmTime = 0;
    }

    public synchronized void submitCompletion(int needId, int fee, byte[] photo) {
        submitFee(needId, fee);
        current(find(needId)).photoUrl = photo == null ? "" : baseUrl() + "/uploads/" + storeUpload(photo) + ".jpg";
    }

    public synchronized void handToBackup(int needId) {
        Order o = find(needId);
        o.grAssigned = 1;
        o.grNeedId = nextGrNeedId++;
    }

    /** The toStatus /sf/changeNewsStatus last recorded on the current dispatch, 0 if none. */
    public synchronized int newsStatus(int needId) {
        News n = find(needId).current;
        return n == null ? 0 : n.newsStatus;
    }

    /** The parameters the last /addneed stored. */
    public synchronized Map<String, String> lastOrder() {
        return new LinkedHashMap<>(lastOrder);
    }

    /** A field of an order: a need field, news_id/worker_id of its dispatch, or an /addneed param. */
    public synchronized String order(int needId, String field) {
        Order o = orders.get(needId);
        if (o == null) {
            return null;
        }
        Map<String, Object> m = needMap(o);
        m.put("news_id", o.current == null ? 0 : o.current.id);
        m.put("worker_id", o.current == null ? 0 : o.current.workerId);
        m.put("evaluate_time", o.evaluateTime);
        Object v = m.containsKey(field) ? m.get(field) : o.params.get(field);
        return v == null ? null : v.toString();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/");
            Map<String, String> p = HttpParts.form(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/uploads/")) {
                byte[] img = upload(path);
                send(ex, img == null ? 404 : 200, img == null ? "text/plain" : "image/jpeg",
                        img == null ? "not found".getBytes(StandardCharsets.UTF_8) : img);
                return;
            }
            if (path.startsWith("/sfapp/interfaceview/")) {
                String html = workerPage(path.substring(21), p.get("wid"));
                send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", (html == null
                        ? page("页面不存在", "<p>找不到这位师傅。</p>") : html).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!multipart) {
                p.putAll(HttpParts.form(new String(body, StandardCharsets.UTF_8)));
            }
            Object data;
            try {
                data = api(ex, path, p, body, type);
            } catch (IllegalArgumentException e) {
                reply(ex, 200, obj("code", 0, "data", null, "msg", e.getMessage()));
                return;
            }
            if (data == NOT_FOUND) {
                reply(ex, 404, obj("code", 0, "data", null, "msg", "接口不存在"));
            } else {
                reply(ex, 200, obj("code", 1, "data", data, "msg", ""));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, obj("code", 0, "data", null, "msg", "服务器内部错误"));
        } finally {
            ex.close();
        }
    }

    private Object api(HttpExchange ex, String path, Map<String, String> p, byte[] body, String type) {
        String session = HttpParts.cookie(ex.getRequestHeaders().get("Cookie"), COOKIE);
        switch (path) {
            case "/config":
                return config();
            case "/getcityonlinecount":
                return onlineCount(p.get("city"));
            case "/validatesms":
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + validateSms(p.get("mobile")) + "; Path=/");
                return obj();
            case "/login":
                checkCode(session, p.get("mobile"), p.get("sms_validate"));
                return obj("mobile", p.get("mobile"));
            case "/addneed":
                return addNeed(session, p);
            case "/sf/uploadimage":
                byte[] file = HttpParts.multipartFile(body, type);
                if (file == null) {
                    throw new Refusal("没有收到图片");
                }
                String host = ex.getRequestHeaders().getFirst("Host");
                host = host == null ? baseUrl().substring(7) : host;
                return obj("url", "http://" + host + "/uploads/" + storeUpload(file) + ".jpg");
            case "/loadCityServicePriceSuggestion":
                return suggestion(p.get("city"), p.get("serviceName"));
            case "/queryneedstatus":
                return queryNeedStatus(num(p, "needId"));
            case "/cancelorder":
                return cancel(num(p, "needId"), "1".equals(p.get("cancelConfirm")));
            case "/anotherWorker":
                return anotherWorker(num(p, "needId"));
            case "/rechooseWorker":
                return rechooseWorker(num(p, "needId"), num(p, "workerAccountId"));
            case "/sf/changeNewsStatus":
                return changeNewsStatus(num(p, "needId"), num(p, "toStatus"));
            case "/getmobileorders":
                return mobileOrders(p.get("mobile"));
            case "/getworker":
                Worker w = worker(num(p, "worker_id"));
                return obj("name", w.name, "mobile", w.mobile);
            case "/needevaluate":
                return evaluate(num(p, "need_id"), num(p, "score"), p.get("comment"), p.get("workerAccountId"));
            case "/getNeedCompleteConfirm":
                return completeConfirm(num(p, "needId"), num(p, "assignId"));
            case "/feeConfirmByCustomer":
            case "/needCompleteConfirmByCustomer":
                return confirmByCustomer(num(p, "needId"), num(p, "assignId"), num(p, "toStatus"));
            case "/feeConfirmNews":
                return feeConfirmNews(p.get("mobile"));
            default:
                return NOT_FOUND;
        }
    }

    private static void reply(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    // ---- the calls ----

    private synchronized Object config() {
        return obj("version", rule("version"), "version_info", setting("version_info"),
                "notice", setting("notice"), "notice_url", setting("notice_url"),
                "component_visiable", rule("component_visiable"),
                "enterprise_download_url", setting("enterprise_download_url"),
                "submit_agreement", setting("submit_agreement"));
    }

    private synchronized int onlineCount(String city) {
        return (int) workers.stream().filter(w -> w.online && norm(w.city).equals(norm(city))).count();
    }

    /** Sends a fresh code to mobile and returns the id of a new session remembering it. */
    private synchronized String validateSms(String mobile) {
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            throw new Refusal("手机号码格式不正确");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        outbox.put(mobile, code);
        System.out.println("[SMS] to " + mobile + ": 您的验证码是 " + code);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        sessions.put(id.toString(), new String[] {mobile, code});
        return id.toString();
    }

    private synchronized void checkCode(String session, String mobile, String code) {
        String[] s = session == null ? null : sessions.get(session);
        if (s == null || !s[0].equals(mobile) || !s[1].equals(code)) {
            throw new Refusal("验证码错误");
        }
    }

    private synchronized Object addNeed(String session, Map<String, String> p) {
        if ("1".equals(p.get("sms_validatable"))) {
            checkCode(session, p.get("mobile"), p.get("sms_validate"));
        }
        Order o = new Order();
        o.id = orders.size() + 1;
        o.params = new LinkedHashMap<>(p);
        o.submitTime = now();
        o.wantPay = price(p.get("price"));
        o.appointTimestamp = appointTimestamp(o.p("appoint_time"), o.submitTime);
        orders.put(o.id, o);
        lastOrder = o.params;
        Worker w = pick(o, false, false);
        if (w != null) {
            dispatch(o, w);
        }
        return obj("id", o.id);
    }

    private synchronized int storeUpload(byte[] bytes) {
        uploads.add(bytes);
        return uploads.size();
    }

    private synchronized byte[] upload(String path) {
        Matcher m = Pattern.compile("/uploads/(\\d{1,9})\\.jpg").matcher(path);
        int n = m.matches() ? Integer.parseInt(m.group(1)) : 0;
        return n >= 1 && n <= uploads.size() ? uploads.get(n - 1) : null;
    }

    private synchronized Object suggestion(String city, String serviceName) {
        long sum = 0;
        int count = 0;
        for (Order o : orders.values()) {
            if (o.wantPay > 0 && o.p("service_name").equals(nz(serviceName))
                    && norm(o.p("city")).equals(norm(city))) {
                sum += o.wantPay;
                count++;
            }
        }
        return obj("suggestion_text", count == 0 ? "，暂无同类订单参考价"
                : "，近期同类订单平均出价" + Math.round((double) sum / count) + "元");
    }

    private synchronized Object queryNeedStatus(int needId) {
        Order o = find(needId);
        News n = o.current;
        Map<String, Object> data = obj("need", needMap(o));
        if (n != null) {
            data.put("workerAccount", workerRef(worker(n.workerId)));
        }
        data.put("complete_confirm_timedown", rule("complete_confirm_timedown"));
        data.put("fee_customer_cancel_need", rule("fee_customer_cancel_need"));
        data.put("cancel_free_timedown_seconds", rule("cancel_free_timedown_seconds"));
        data.put("need_assign_accept_waiting_seconds", rule("need_assign_accept_waiting_seconds"));
        if (n != null) {
            data.put("workerBusinesNow", obj("id", n.id, "need_id", n.needId, "create_time", n.createTime,
                    "view_mobile_time", n.viewMobileTime, "status", n.status, "delete_time", n.deleteTime,
                    "pay_calc_mode", n.payCalcMode, "complete_confirm_submit_time", n.submitTime,
                    "complete_confirm_status", n.confirmStatus));
        }
        List<Object> others = new ArrayList<>();
        List<Integer> seen = new ArrayList<>();
        for (News h : o.history) {
            if ((n == null || h.workerId != n.workerId) && !seen.contains(h.workerId)) {
                seen.add(h.workerId);
                others.add(workerRef(worker(h.workerId)));
            }
        }
        data.put("workerOther", others);
        return data;
    }

    private synchronized Object cancel(int needId, boolean confirmed) {
        Order o = find(needId);
        if (o.status < 0) {
            throw new Refusal("订单已取消");
        }
        News n = o.current;
        int free = rule("cancel_free_timedown_seconds");
        // A standing dispatch older than the free period costs a fee: ask first.
        if (!confirmed && n != null && n.deleteTime == 0 && n.status == 0 && now() - n.createTime >= free) {
            String span = free <= 0 ? "" : "超过" + (free % 60 == 0 ? free / 60 + "分钟" : free + "秒");
            String message = (n.viewMobileTime > 0 ? "师傅已接单" : "订单已派给师傅") + span
                    + "，现在取消将扣除￥" + rule("fee_customer_cancel_need") + "元作为师傅的误工补偿，确定要取消吗？";
            return obj("message", message, "workerMobile", worker(n.workerId).mobile);
        }
        o.status = -1;
        if (n != null && n.deleteTime == 0) {
            n.deleteTime = now();
        }
        return obj();
    }

    private synchronized Object anotherWorker(int needId) {
        Order o = open(needId);
        Worker w = o.history.size() >= rule("max_worker_changes") ? null : pick(o, true, true);
        return w == null ? obj() : obj("id", dispatch(o, w).id);
    }

    private synchronized Object rechooseWorker(int needId, int workerId) {
        Order o = open(needId);
        boolean had = o.history.stream().anyMatch(h -> h.workerId == workerId);
        if (!had || (o.current != null && o.current.workerId == workerId)) {
            throw new Refusal("只能改派给本单之前的师傅");
        }
        dispatch(o, worker(workerId));
        return obj();
    }

    private synchronized Object changeNewsStatus(int needId, int toStatus) {
        current(find(needId)).newsStatus = toStatus;
        return obj();
    }

    private synchronized Object mobileOrders(String mobile) {
        List<Object> list = new ArrayList<>();
        List<Order> all = new ArrayList<>(orders.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Order o = all.get(i);
            if (!o.p("mobile").equals(nz(mobile))) {
                continue;
            }
            Worker w = workerOrNull(o.acceptedWorkerId);
            list.add(obj("id", o.id, "status", o.status, "accepted_worker_id", o.acceptedWorkerId,
                    "want_pay_amount", o.wantPay, "have_paid_amount", o.havePaid,
                    "service_name", o.p("service_name"), "appointed_time", o.p("appoint_time"),
                    "address", o.p("address"), "submit_time", o.submitTime, "evaluate_time", o.evaluateTime,
                    "evaluate_score", o.evaluateScore, "accepted_worker_name", w == null ? "" : w.name));
        }
        return list;
    }

    private synchronized Object evaluate(int needId, int score, String comment, String workerAccountId) {
        Order o = find(needId);
        if (score < 1 || score > 5) {
            throw new Refusal("评分须为1到5分");
        }
        o.evaluateScore = score;
        o.evaluateComment = nz(comment);
        o.evaluateTime = now();
        int wid = nz(workerAccountId).matches("\\d{1,9}") ? Integer.parseInt(workerAccountId) : 0;
        o.evaluatedWorkerId = wid > 0 ? wid : o.acceptedWorkerId;
        return obj("app_review_able", score == 5 ? 1 : 0);
    }

    private synchronized Object completeConfirm(int needId, int assignId) {
        Order o = find(needId);
        News n = news(o, assignId);
        Worker w = worker(n.workerId);
        return obj("id", n.id, "worker_account", obj("mask_name", mask(w), "mobile", w.mobile),
                "need", needMap(o), "complete_confirm_submit_time", n.submitTime,
                "complete_confirm_status", n.confirmStatus, "complete_confirm_time", n.confirmTime,
                "complete_confirm_submit_fee", n.submitFee,
                "complete_confirm_timedown", rule("complete_confirm_timedown"),
                "complete_confirm_submit_photo_url", n.photoUrl);
    }

    private synchronized Object confirmByCustomer(int needId, int assignId, int toStatus) {
        Order o = find(needId);
        News n = news(o, assignId);
        if (toStatus != 1 && toStatus != -1) {
            throw new Refusal("参数错误：toStatus");
        }
        if (n.submitTime == 0) {
            throw new Refusal("师傅还没有提交");
        }
        if (n.confirmStatus != 0) {
            throw new Refusal("已经确认过了，请等待师傅重新提交");
        }
        n.confirmStatus = toStatus;
        n.confirmTime = now();
        if (toStatus == 1) {
            o.havePaid = n.submitFee;
        }
        return obj();
    }

    private synchronized Object feeConfirmNews(String mobile) {
        List<News> pending = new ArrayList<>();
        for (Order o : orders.values()) {
            News n = o.current;
            if (o.p("mobile").equals(nz(mobile)) && n != null && n.deleteTime == 0 && n.payCalcMode != 2
                    && n.submitTime > 0 && n.confirmStatus == 0) {
                pending.add(n);
            }
        }
        pending.sort(Comparator.comparingLong((News n) -> n.submitTime).thenComparingInt(n -> n.id).reversed());
        List<Object> list = new ArrayList<>();
        for (News n : pending) {
            list.add(obj("id", n.id, "need", needMap(orders.get(n.needId)),
                    "worker_account", obj("mask_name", mask(worker(n.workerId))),
                    "complete_confirm_submit_fee", n.submitFee));
        }
        return obj("news", list);
    }

    /** The worker card or evaluation page as HTML, or null for an unknown page or worker. */
    private synchronized String workerPage(String kind, String wid) {
        Worker w = nz(wid).matches("\\d{1,9}") ? workerOrNull(Integer.parseInt(wid)) : null;
        if (w == null || !(kind.equals("workercard") || kind.equals("workerevaluate"))) {
            return null;
        }
        int accepted = 0;
        int completed = 0;
        List<Order> rated = new ArrayList<>();
        for (Order o : orders.values()) {
            List<News> all = new ArrayList<>(o.history);
            if (o.current != null) {
                all.add(o.current);
            }
            for (News n : all) {
                if (n.workerId == w.id && n.viewMobileTime > 0) {
                    accepted++;
                }
                if (n.workerId == w.id && n.confirmStatus > 0) {
                    completed++;
                }
            }
            if (o.evaluateTime > 0 && o.evaluatedWorkerId == w.id) {
                rated.add(o);
            }
        }
        if (kind.equals("workercard")) {
            String avg = rated.isEmpty() ? "暂无评分" : String.format("%.1f 分",
                    rated.stream().mapToInt(o -> o.evaluateScore).average().orElse(0));
            return page(esc(w.name) + "师傅", "<h2>" + esc(w.name) + "师傅</h2><p>手机：" + maskMobile(w.mobile)
                    + "</p><p>城市：" + esc(w.city) + "</p><p>接单 " + accepted + " 次，完成 " + completed
                    + " 次</p><p>平均评分：" + avg + "</p>");
        }
        StringBuilder sb = new StringBuilder("<h2>" + esc(w.name) + "师傅的评价</h2>");
        if (rated.isEmpty()) {
            sb.append("<p>暂无评价</p>");
        }
        for (int i = rated.size() - 1; i >= 0; i--) {
            Order o = rated.get(i);
            sb.append("<div class=\"e\"><p>").append("★".repeat(o.evaluateScore)).append("☆".repeat(5 - o.evaluateScore))
                    .append(' ').append(esc(o.p("service_name"))).append("</p><p>")
                    .append(esc(o.evaluateComment)).append("</p></div>");
        }
        return page(esc(w.name) + "师傅的评价", sb.toString());
    }

    // ---- helpers (call with the lock held) ----

    private Map<String, Object> needMap(Order o) {
        return obj("id", o.id, "status", o.status, "gr_assigned", o.grAssigned, "gr_need_id", o.grNeedId,
                "service_name", o.p("service_name"), "city", o.p("city"), "address", o.p("address"),
                "remark_appointed_time", o.p("appoint_time"), "remark_appointed_timestamp", o.appointTimestamp,
                "submit_time", o.submitTime, "have_paid_amount", o.havePaid, "want_pay_amount", o.wantPay,
                "accepted_worker_id", o.acceptedWorkerId, "evaluate_score", o.evaluateScore,
                "evaluate_comment", o.evaluateComment);
    }

    private static Map<String, Object> workerRef(Worker w) {
        return obj("id", w.id, "mask_name", mask(w), "mobile", w.mobile);
    }

    /**
     * An online worker of the order's city, in file order: one it never had if fresh; a worker not
     * busy with another open order if any, else (unless mustBeFree) a busy one; null if none.
     */
    private Worker pick(Order o, boolean fresh, boolean mustBeFree) {
        Worker fallback = null;
        for (Worker w : workers) {
            if (!w.online || !norm(w.city).equals(norm(o.p("city")))
                    || (fresh && (o.current != null && o.current.workerId == w.id
                    || o.history.stream().anyMatch(h -> h.workerId == w.id)))) {
                continue;
            }
            if (!busy(w.id, o)) {
                return w;
            }
            fallback = fallback == null ? w : fallback;
        }
        return mustBeFree ? null : fallback;
    }

    private boolean busy(int workerId, Order except) {
        for (Order o : orders.values()) {
            News n = o.current;
            if (o != except && o.status > 0 && n != null && n.workerId == workerId && n.deleteTime == 0
                    && n.status == 0 && n.confirmStatus <= 0) {
                return true;
            }
        }
        return false;
    }

    /** Ends the current dispatch (to history) and dispatches the order to w. */
    private News dispatch(Order o, Worker w) {
        if (w == null) {
            return null;
        }
        if (o.current != null) {
            if (o.current.deleteTime == 0) {
                o.current.deleteTime = now();
            }
            o.history.add(o.current);
        }
        News n = new News();
        n.id = nextNewsId++;
        n.needId = o.id;
        n.workerId = w.id;
        n.createTime = now();
        o.current = n;
        o.status = 1;
        o.acceptedWorkerId = 0;
        return n;
    }

    private Order find(int needId) {
        Order o = orders.get(needId);
        if (o == null) {
            throw new Refusal("订单不存在");
        }
        return o;
    }

    private Order open(int needId) {
        Order o = find(needId);
        if (o.status < 0) {
            throw new Refusal("订单已取消");
        }
        return o;
    }

    private static News current(Order o) {
        if (o.current == null) {
            throw new Refusal("订单还没有派给师傅");
        }
        return o.current;
    }

    private static News news(Order o, int newsId) {
        if (o.current != null && o.current.id == newsId) {
            return o.current;
        }
        return o.history.stream().filter(h -> h.id == newsId).findFirst()
                .orElseThrow(() -> new Refusal("派单不存在"));
    }

    private Worker workerOrNull(int id) {
        return workers.stream().filter(w -> w.id == id).findFirst().orElse(null);
    }

    private Worker worker(int id) {
        Worker w = workerOrNull(id);
        if (w == null) {
            throw new Refusal("师傅不存在");
        }
        return w;
    }

    private String setting(String key) {
        return settings.getProperty(key, "").trim();
    }

    private int rule(String key) {
        try {
            return Integer.parseInt(setting(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(nz(p.get(key)).trim());
        } catch (NumberFormatException e) {
            throw new Refusal("参数错误：" + key);
        }
    }

    private static int price(String s) {
        try {
            double d = Double.parseDouble(nz(s).trim());
            return Double.isFinite(d) ? (int) d : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "8月3日（明天）9点30分" as epoch seconds (this or next year, the system's zone), else fallback. */
    static long appointTimestamp(String text, long fallback) {
        Matcher m = APPOINT.matcher(text);
        if (!m.find()) {
            return fallback;
        }
        try {
            int month = Integer.parseInt(m.group(1));
            int day = Integer.parseInt(m.group(2));
            int minute = m.group(4) != null ? Integer.parseInt(m.group(4)) : m.group(5) != null ? 30 : 0;
            LocalDate today = LocalDate.now(ZONE);
            LocalDate date = LocalDate.of(today.getYear(), month, day);
            if (date.isBefore(today)) {
                date = LocalDate.of(today.getYear() + 1, month, day);
            }
            return date.atTime(Integer.parseInt(m.group(3)), minute).atZone(ZONE).toEpochSecond();
        } catch (DateTimeException e) {
            return fallback;
        }
    }

    static long now() {
        return Instant.now().getEpochSecond();
    }

    /** City names compared as: null -> "", trimmed, without a trailing "市". */
    static String norm(String city) {
        String c = nz(city).trim();
        return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String mask(Worker w) {
        return w.name.isEmpty() ? "" : w.name.substring(0, w.name.offsetByCodePoints(0, 1));
    }

    private static String maskMobile(String m) {
        return m.length() == 11 ? m.substring(0, 3) + "****" + m.substring(7) : esc(m);
    }

    private static String esc(String s) {
        return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width,initial-scale=1\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
    }
}
