/*
 * Serves the REST endpoints of a table-ordering app: customer phones use the /p/ paths to read the
 * menu, tables and a table's bill and to place orders, while the admin PC uses the /a/ paths for
 * payment, menu, table and settings management, reports, desktop actions and live updates. Almost
 * every handler turns a loosely typed JSON map into typed arguments with num and str and hands off
 * to the injected Store. Placing an order calls Events.newOrder, which is what wakes admin clients
 * long-polling /a/events. Admin orders reuse the phone order path with the device label replaced.
 */
package com.selsarel.tableorder;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class Api {
    /**
     * Shared data layer that every endpoint reads from or writes to.
     */
    private final Store store;
    /**
     * Held only so /a/quit can pass the running Spring context to Desk.quit.
     */
    private final ConfigurableApplicationContext ctx;

    public Api(Store store, ConfigurableApplicationContext ctx) { this.store = store; this.ctx = ctx; }

    // ════ 손님 (폰) — /p/** ════
    @GetMapping("/hello")
    public Map<String, Object> hello() {
        // Lets a client confirm it reached this app; a missing store name comes back as an empty
        // string.
        return Map.of("app", "tableorder", "name", store.setting("store_name", ""), "version", "1.0");
    }
    @GetMapping("/p/check")
    public Map<String, Object> check() { return Map.of("ok", true, "name", store.setting("store_name", "")); }
    @GetMapping("/p/menu")
    public List<Map<String, Object>> phoneMenu() { return store.menuBoard(false); }
    @GetMapping("/p/tables")
    public List<Map<String, Object>> phoneTables() { return store.tables(); }
    @GetMapping("/p/table/{id}")
    public Map<String, Object> phoneTable(@PathVariable long id) { return store.tableBill(id); }

    @PostMapping("/p/order")
    public Map<String, Object> phoneOrder(@RequestBody Map<String, Object> body, HttpServletRequest req) {
        // A missing or non-numeric table_id makes num throw IllegalArgumentException before any
        // order line is built.
        long tableId = num(body.get("table_id"));
        List<Store.OrderLine> lines = new ArrayList<>();
        Object raw = body.get("items");
        // Items that are not a list are ignored, and so are entries that are not maps, so a
        // malformed body reaches store.order with an empty line list rather than failing here. A
        // missing memo becomes "", and qty is narrowed from long to int.
        if (raw instanceof List<?> list) for (Object o : list) {
            if (o instanceof Map<?, ?> m) lines.add(new Store.OrderLine(
                    num(m.get("menu_id")), (int) num(m.get("qty")),
                    m.get("memo") == null ? "" : String.valueOf(m.get("memo"))));
        }
        String device = body.get("device") == null ? req.getRemoteAddr()
                : (body.get("device") + " (" + req.getRemoteAddr() + ")");
        Map<String, Object> r = store.order(tableId, lines, device);
        // The event fires only after store.order returns, so an order that throws never wakes the
        // admin long-poll.
        Events.newOrder();
        return r;
    }

    // ════ 관리자 (PC) — /a/** ════
    @GetMapping("/a/state")
    public Map<String, Object> state() {
        // Map.of rejects null values, so every one of these calls must return non-null or the
        // whole snapshot fails. The seq value is what the admin client passes back as after to
        // /a/events.
        return Map.of("tables", store.tables(), "new_orders", store.newCount(), "settings", store.settings(),
                "methods", store.methods(), "ips", Discovery.localIps(), "port", TableOrderApp.HTTP_PORT, "seq", Events.seq());
    }
    @GetMapping("/a/menu") public List<Map<String, Object>> menu() { return store.menuBoard(true); }
    @GetMapping("/a/bill/{id}") public Map<String, Object> bill(@PathVariable long id) { return store.bill(id); }
    @GetMapping("/a/table/{id}") public Map<String, Object> table(@PathVariable long id) { return store.tableBill(id); }
    @PostMapping("/a/order")
    public Map<String, Object> adminOrder(@RequestBody Map<String, Object> body, HttpServletRequest req) {
        // This overwrites any device the caller sent, so counter orders are always labelled with
        // the fixed counter name plus the remote address.
        body.put("device", "카운터");
        return phoneOrder(body, req);
    }
    @PutMapping("/a/item/{id}")
    public Map<String, Object> itemQty(@PathVariable long id, @RequestBody Map<String, Object> body) {
        store.setQty(id, (int) num(body.get("qty")));
        return ok();
    }
    @PostMapping("/a/bill/{id}/pay")
    public Map<String, Object> pay(@PathVariable long id, @RequestBody Map<String, Object> body) {
        // Null is kept distinct from 0 so that "not entered" can be told apart from "received
        // nothing".
        Integer received = body.get("received") == null ? null : (int) num(body.get("received"));
        // Discount defaults to 0. cash_receipt counts only when it is the JSON boolean true; a
        // string "true" reads as false.
        return store.pay(id, String.valueOf(body.get("method")), (int) num(body.getOrDefault("discount", 0)),
                received, body.get("memo") == null ? "" : String.valueOf(body.get("memo")),
                body.get("approval") == null ? "" : String.valueOf(body.get("approval")),
                Boolean.TRUE.equals(body.get("cash_receipt")));
    }
    @PostMapping("/a/bill/{id}/unpay")
    public Map<String, Object> unpay(@PathVariable long id) { store.unpay(id); return ok(); }
    @PostMapping("/a/bill/{id}/cancel")
    public Map<String, Object> cancel(@PathVariable long id, @RequestBody(required = false) Map<String, Object> body) {
        // The body is optional, so a bare POST cancels with an empty memo.
        store.cancelBill(id, body == null || body.get("memo") == null ? "" : String.valueOf(body.get("memo")));
        return ok();
    }
    @PostMapping("/a/bill/{id}/move")
    public Map<String, Object> move(@PathVariable long id, @RequestBody Map<String, Object> body) {
        store.move(id, num(body.get("table_id"))); return ok();
    }

    @GetMapping("/a/orders")
    public List<Map<String, Object>> orders(@RequestParam(defaultValue = "0") int newOnly,
                                            @RequestParam(required = false) String date) {
        // new가 아니고 date가 안 오면 '오늘 영업일치'. date=yyyy-MM-dd 로 다른 날도 조회.
        var d = date == null || date.isBlank() ? store.bizDate(java.time.LocalDateTime.now()) : java.time.LocalDate.parse(date);
        // The cutoff hour comes from settings, default 5. saveSettings keeps it within 0 to 12, so
        // parseInt succeeds on values saved through this API.
        int h = Integer.parseInt(store.setting("day_start_hour", "5"));
        // For business day D and hour 5, since is D at 05:00 formatted with Store.TS, so orders
        // placed after midnight but before 05:00 still count toward the previous day.
        String since = d.atStartOfDay().plusHours(h).format(Store.TS);
        // When newOnly is 1, since is null, so date is ignored and only unacknowledged batches are
        // requested.
        return store.batches(newOnly == 1, newOnly == 1 ? null : since);
    }
    @PostMapping("/a/ack")
    public Map<String, Object> ack(@RequestParam(required = false) Long id) { store.ack(id); return ok(); }
    @GetMapping("/a/report")
    public Map<String, Object> report(@RequestParam String from, @RequestParam String to) {
        // Both bounds must be ISO yyyy-MM-dd, or LocalDate.parse throws DateTimeParseException.
        return store.report(java.time.LocalDate.parse(from), java.time.LocalDate.parse(to));
    }

    /** 서버 기준 오늘 (영업일 시작 시각 반영) — 관리자 PC 시계와 무관하게. */
    @GetMapping("/a/today")
    public Map<String, Object> today() {
        return Map.of("date", store.bizDate(java.time.LocalDateTime.now()).toString());
    }
    /** 정산 엑셀(CSV) — 한글 안 깨지게 BOM + UTF-8. */
    @GetMapping("/a/report.csv")
    public ResponseEntity<byte[]> reportCsv(@RequestParam String from, @RequestParam String to) {
        Map<String, Object> r = store.report(java.time.LocalDate.parse(from), java.time.LocalDate.parse(to));
        StringBuilder sb = new StringBuilder("\ufeff번호,테이블,상태,시작,결제시각,금액,할인,결제금액,결제방법,승인번호,현금영수증,메모\r\n");
        // The cast relies on report storing a list of row maps under "bills"; any other shape
        // fails here with ClassCastException.
        @SuppressWarnings("unchecked") List<Map<String, Object>> bills = (List<Map<String, Object>>) r.get("bills");
        for (Map<String, Object> b : bills) {
            // Any status other than "paid" is written as the cancelled label. The receipt column
            // is marked issued only when the value equals Integer 1.
            sb.append(String.join(",", csv(b.get("id")), csv(b.get("table_name")),
                    csv("paid".equals(b.get("status")) ? "결제" : "취소"), csv(b.get("opened_at")), csv(b.get("paid_at")),
                    csv(b.get("subtotal")), csv(b.get("discount")), csv(b.get("total")),
                    csv(b.get("method")), csv(b.get("approval")),
                    csv(Integer.valueOf(1).equals(b.get("cash_receipt")) ? "발급" : ""), csv(b.get("memo"))))
              .append("\r\n");
        }
        // A blank line separates the bill rows from a second table of per-menu quantity and amount
        // totals.
        sb.append("\r\n메뉴,수량,금액\r\n");
        @SuppressWarnings("unchecked") List<Map<String, Object>> byMenu = (List<Map<String, Object>>) r.get("by_menu");
        for (Map<String, Object> m : byMenu)
            sb.append(String.join(",", csv(m.get("name")), csv(m.get("qty")), csv(m.get("amount")))).append("\r\n");
        // A single-day report is named with just from; a range gets both dates joined by an
        // underscore.
        String name = "정산_" + from + (from.equals(to) ? "" : "_" + to) + ".csv";
        return ResponseEntity.ok()
                .header("Content-Disposition", "attachment; filename*=UTF-8''"
                        + java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8))
                .header("Content-Type", "text/csv; charset=UTF-8")
                .body(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    private static String csv(Object o) {
        String s = o == null ? "" : String.valueOf(o);
        // A field is quoted only if it holds a comma, a quote or a newline, with inner quotes
        // doubled. For example, a"b,c becomes "a""b,c".
        return s.contains(",") || s.contains("\"") || s.contains("\n") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    // 메뉴 관리
    @PostMapping("/a/category")
    public Map<String, Object> addCategory(@RequestBody Map<String, Object> b) {
        // str turns a missing name into "", so Store alone decides whether an empty name is
        // allowed.
        return Map.of("id", store.addCategory(str(b.get("name"))));
    }
    @PutMapping("/a/category/{id}")
    public Map<String, Object> renameCategory(@PathVariable long id, @RequestBody Map<String, Object> b) {
        store.renameCategory(id, str(b.get("name"))); return ok();
    }
    @DeleteMapping("/a/category/{id}")
    public Map<String, Object> deleteCategory(@PathVariable long id) { store.deleteCategory(id); return ok(); }
    @PostMapping("/a/menu")
    public Map<String, Object> addMenu(@RequestBody Map<String, Object> b) {
        return Map.of("id", store.addMenu(num(b.get("category_id")), str(b.get("name")),
                (int) num(b.get("price")), str(b.get("descr"))));
    }
    @PutMapping("/a/menu/{id}")
    public Map<String, Object> updateMenu(@PathVariable long id, @RequestBody Map<String, Object> b) {
        store.updateMenu(id, num(b.get("category_id")), str(b.get("name")), (int) num(b.get("price")),
                str(b.get("descr")), Boolean.TRUE.equals(b.get("soldout")) || "1".equals(String.valueOf(b.get("soldout"))));
        return ok();
    }
    @PostMapping("/a/menu/{id}/soldout")
    public Map<String, Object> soldout(@PathVariable long id, @RequestParam boolean v) {
        store.soldout(id, v); return ok();
    }
    @DeleteMapping("/a/menu/{id}")
    public Map<String, Object> deleteMenu(@PathVariable long id) { store.deleteMenu(id); return ok(); }
    @PostMapping("/a/reorder/{kind}")
    public Map<String, Object> reorder(@PathVariable String kind, @RequestBody List<Object> ids) {
        // The body is the full id list in its new display order, and Store.ids converts its mixed
        // JSON numbers or strings.
        store.reorder(kind, Store.ids(ids)); return ok();
    }

    // 테이블
    @PostMapping("/a/table")
    public Map<String, Object> addTable(@RequestBody Map<String, Object> b) {
        return Map.of("id", store.addTable(str(b.get("name"))));
    }
    @PutMapping("/a/table/{id}")
    public Map<String, Object> renameTable(@PathVariable long id, @RequestBody Map<String, Object> b) {
        store.renameTable(id, str(b.get("name"))); return ok();
    }
    @DeleteMapping("/a/table/{id}")
    public Map<String, Object> deleteTable(@PathVariable long id) { store.deleteTable(id); return ok(); }

    @PutMapping("/a/settings")
    public Map<String, Object> saveSettings(@RequestBody Map<String, Object> b) {
        // Each setting is applied only when its key is present, so partial updates are possible.
        // Checks run in sequence, and a later failure does not undo earlier saved keys. For
        // example, a valid pin stays saved even if day_start_hour is rejected.
        if (b.get("store_name") != null) {
            String n = str(b.get("store_name")).trim();
            if (n.isEmpty()) throw new IllegalArgumentException("가게 이름을 넣어 주세요");
            // The trimmed name is cut to its first 30 characters.
            store.put("store_name", n.length() > 30 ? n.substring(0, 30) : n);
        }
        if (b.get("pin") != null) {
            String pin = str(b.get("pin")).trim();
            if (!pin.matches("\\d{4,8}")) throw new IllegalArgumentException("PIN 은 숫자 4~8자리예요");
            store.put("pin", pin);
        }
        // The payment method list is replaced as a whole, with each element stringified.
        if (b.get("methods") instanceof List<?> ms) {
            List<String> list = new ArrayList<>();
            for (Object o : ms) list.add(String.valueOf(o));
            store.methods(list);
        }
        if (b.get("day_start_hour") != null) {
            int h = (int) num(b.get("day_start_hour"));
            if (h < 0 || h > 12) throw new IllegalArgumentException("영업일 시작 시각은 0~12시예요");
            store.put("day_start_hour", String.valueOf(h));
        }
        return store.settings();
    }

    // 앱 종료
    @PostMapping("/a/quit")
    public Map<String, Object> quit() { Desk.quit(ctx); return ok(); }

    /** 디버그: 패널 창을 띄우고 상태 반환 */
    @PostMapping("/a/debug/panel")
    public Map<String, Object> debugPanelOpen() throws Exception {
        // invokeAndWait blocks this request thread until the Swing event thread has shown the
        // panel, so panelInfo then reports the opened window.
        SwingUtilities.invokeAndWait(() -> Desk.self.showPanel(null, null));
        return Desk.panelInfo();
    }

    @GetMapping("/a/debug/panel")
    public Map<String, Object> debugPanel() { return Desk.panelInfo(); }

    /** 방화벽 자동 허용 상태 + 요청 */
    @GetMapping("/a/firewall")
    public Map<String, Object> firewall() { return Firewall.status(); }
    @PostMapping("/a/firewall/allow")
    public Map<String, Object> firewallAllow() {
        boolean done = Firewall.allow();
        // Copying into a new map lets the extra done key be added whatever kind of map status
        // returns.
        Map<String, Object> st = new java.util.LinkedHashMap<>(Firewall.status());
        st.put("done", done);
        return st;
    }

    // 실시간 신호 (롱폴링)
    @GetMapping("/a/events")
    public Map<String, Object> events(@RequestParam(defaultValue = "0") long after) {
        // This holds the request for up to 20000 ms, waiting for a sequence past after. new_orders
        // is read only once the wait ends, so the count matches the moment of return.
        return Map.of("seq", Events.waitAfter(after, 20000L), "new_orders", store.newCount());
    }

    private static Map<String, Object> ok() { return Map.of("ok", true); }

    /**
     * Numbers are truncated with longValue, so 2.7 becomes 2. Other values are trimmed and parsed,
     * and null becomes "null" and fails. A failure is rethrown as IllegalArgumentException naming
     * the bad value.
     */
    static long num(Object o) {
        if (o instanceof Number n) return n.longValue();
        try { return Long.parseLong(String.valueOf(o).trim()); }
        catch (NumberFormatException e) { throw new IllegalArgumentException("숫자가 필요해요: " + o); }
    }
    /**
     * Null maps to "" so that callers never pass null strings on to Store.
     */
    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }
}
