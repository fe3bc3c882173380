/*
 * Keeps a table-ordering shop's whole state in SQLite through JdbcTemplate: settings, menu
 * categories and menus, dining tables, bills with their order batches and item rows, kitchen
 * acknowledgement, payment and sales reports. order() reuses or opens the table's open bill, adds
 * one batch plus item rows priced from the menus table, and recalc() then refreshes subtotal and
 * total. pay() and cancelBill() close a bill with a business date, unpay() reopens it, and move()
 * relocates or merges it. The kitchen reads batches and acks them, and report() sums closed bills
 * by business date. seed() fills default settings, missing columns and sample data once the
 * application is ready.
 */
package com.selsarel.tableorder;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * DB를 직접 다루는 서비스.
 * 금액은 DB에 정수 '원'으로 저장한다.
 */
@Service
public class Store {

    /**
     * Every stored timestamp uses this layout, so comparing the strings gives time order;
     * batches() and report() rely on that, and positions 12-13 (1-based) hold the hour digits read
     * by report().
     */
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Stored as one comma-joined string, so a method name can never contain a comma; methods(List)
     * strips commas before joining.
     */
    public static final String DEFAULT_METHODS = "현금,카드,계좌이체,카카오페이,제로페이,기타";
    private final JdbcTemplate db;

    public Store(JdbcTemplate db) { this.db = db; }

    // ================= 시드 (최초 1회) =================
    @EventListener(ApplicationReadyEvent.class)
    @Order(0)
    @Transactional
    public void seed() {
        // Each key is checked on its own, so only missing settings get defaults and an existing
        // PIN is kept. nextInt(10000) gives 0 to 9999, padded to four digits, e.g. 42 becomes
        // "0042".
        if (setting("pin", null) == null) {
            put("pin", String.format("%04d", new SecureRandom().nextInt(10000)));
        }
        if (setting("store_name", null) == null) put("store_name", "우리 가게");
        if (setting("day_start_hour", null) == null) put("day_start_hour", "5");
        if (setting("methods", null) == null) put("methods", DEFAULT_METHODS);
        // 옛날 DB(업데이트 전 설치)를 위한 컬럼 추가.
        migrate();

        // COUNT(*) includes hidden tables, so the twelve sample tables (named i + "번", sort i) are
        // only created on a table that never had a row.
        if (count("SELECT COUNT(*) FROM dining_tables") == 0) {
            for (int i = 1; i <= 12; i++)
                db.update("INSERT INTO dining_tables(name, sort) VALUES (?, ?)", i + "번", i);
        }
        if (count("SELECT COUNT(*) FROM categories") == 0) {
            // Each entry is {category name, Object[][] of {menu name, price}}; the two casts below
            // depend on this shape.
            Object[][] sample = {
                {"식사", new Object[][]{{"김치찌개", 9000}, {"된장찌개", 9000}, {"제육볶음", 11000}, {"비빔밥", 10000}}},
                {"면", new Object[][]{{"물냉면", 10000}, {"비빔냉면", 10000}, {"잔치국수", 7000}}},
                {"안주", new Object[][]{{"해물파전", 16000}, {"두부김치", 14000}, {"계란말이", 9000}}},
                {"음료·주류", new Object[][]{{"콜라", 2000}, {"사이다", 2000}, {"소주", 5000}, {"맥주", 5000}}},
            };
            // cs numbers categories from 1 and ms restarts at 1 for each category, so the sample
            // menus sort in the order written.
            int cs = 1;
            for (Object[] c : sample) {
                // The generated id of the new category becomes category_id for its menus.
                long cid = insert("INSERT INTO categories(name, sort) VALUES (?, ?)", c[0], cs++);
                int ms = 1;
                for (Object[] m : (Object[][]) c[1])
                    db.update("INSERT INTO menus(category_id, name, price, sort) VALUES (?, ?, ?, ?)",
                            cid, m[0], m[1], ms++);
            }
        }
    }

    /**
     * 예전 버전의 DB에 빠져 있는 컬럼이 있으면 여기서 채워 넣는다.
     * 이미 있으면 건너뛰므로 몇 번을 돌려도 안전하다.
     */
    private void migrate() {
        List<String> cols = db.queryForList(
                "SELECT name FROM pragma_table_info('bills')", String.class);
        if (!cols.contains("approval"))
            db.execute("ALTER TABLE bills ADD COLUMN approval TEXT NOT NULL DEFAULT ''");
        if (!cols.contains("cash_receipt"))
            db.execute("ALTER TABLE bills ADD COLUMN cash_receipt INTEGER NOT NULL DEFAULT 0");
    }

    // ================= 설정 =================
    public List<String> methods() {
        List<String> out = new ArrayList<>();
        // Blank pieces are dropped and the rest trimmed, e.g. "현금, ,카드" gives [현금, 카드].
        for (String m : setting("methods", DEFAULT_METHODS).split(",")) if (!m.isBlank()) out.add(m.trim());
        // If nothing usable remains, the two fallback methods are returned instead of an empty
        // list.
        return out.isEmpty() ? List.of("현금", "카드") : out;
    }

    public void methods(List<String> list) {
        List<String> clean = new ArrayList<>();
        for (String m : list) {
            // Null entries count as empty; commas are removed so the joined string splits back
            // into the same names, e.g. "a,b" becomes "ab".
            String v = m == null ? "" : m.trim().replace(",", "");
            if (v.isEmpty()) continue;
            if (v.length() > 10) throw new IllegalArgumentException("결제 방법 이름은 10자까지예요: " + v);
            // Duplicates are skipped and the first position kept, so [" 카드 ", "카드"] gives [카드].
            if (!clean.contains(v)) clean.add(v);
        }
        // All checks finish before put(), so a rejected list leaves the stored methods untouched.
        if (clean.isEmpty()) throw new IllegalArgumentException("결제 방법이 하나는 있어야 해요");
        if (clean.size() > 12) throw new IllegalArgumentException("결제 방법은 12개까지예요");
        put("methods", String.join(",", clean));
    }

    public String setting(String k, String def) {
        List<String> v = db.queryForList("SELECT v FROM settings WHERE k = ?", String.class, k);
        // A missing row and a NULL value both yield def.
        return v.isEmpty() || v.get(0) == null ? def : v.get(0);
    }

    public void put(String k, String v) {
        // Upsert on key k: inserts a new row or overwrites the value of an existing one.
        db.update("INSERT INTO settings(k, v) VALUES (?, ?) ON CONFLICT(k) DO UPDATE SET v = excluded.v", k, v);
    }

    public Map<String, Object> settings() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("store_name", setting("store_name", ""));
        m.put("pin", setting("pin", ""));
        // The hour is stored as text and parsed here, so a non-numeric stored value throws
        // NumberFormatException.
        m.put("day_start_hour", Integer.parseInt(setting("day_start_hour", "5")));
        m.put("methods", methods());
        return m;
    }

    // ================= 메뉴판 =================
    public List<Map<String, Object>> menuBoard(boolean includeInactive) {
        // Only active categories and active menus are returned, each ordered by sort then id, with
        // every category map given a "menus" list.
        List<Map<String, Object>> cats = db.queryForList(
                "SELECT id, name, sort FROM categories WHERE active = 1 ORDER BY sort, id");
        for (Map<String, Object> c : cats)
            c.put("menus", db.queryForList(
                    "SELECT id, name, price, descr, soldout, sort FROM menus"
                            + " WHERE category_id = ? AND active = 1 ORDER BY sort, id", c.get("id")));
        return cats;
    }

    public long addCategory(String name) {
        // COALESCE gives 0 on an empty table, so the first category gets sort 1 and later ones go
        // after the current maximum.
        Integer max = db.queryForObject("SELECT COALESCE(MAX(sort), 0) FROM categories", Integer.class);
        return insert("INSERT INTO categories(name, sort) VALUES (?, ?)", need(name, "분류 이름"), max + 1);
    }

    public void renameCategory(long id, String name) {
        db.update("UPDATE categories SET name = ? WHERE id = ?", need(name, "분류 이름"), id);
    }

    /** 지우지 않고 숨긴다. */
    @Transactional
    public void deleteCategory(long id) {
        // Both updates run in one transaction; item rows keep their own name and price copies, so
        // existing bills are unaffected.
        db.update("UPDATE categories SET active = 0 WHERE id = ?", id);
        db.update("UPDATE menus SET active = 0 WHERE category_id = ?", id);
    }

    public long addMenu(long categoryId, String name, int price, String descr) {
        if (price < 0) throw new IllegalArgumentException("가격은 0원 이상이어야 해요");
        // Sort is counted per category, so a new menu goes last within its own category.
        Integer max = db.queryForObject(
                "SELECT COALESCE(MAX(sort), 0) FROM menus WHERE category_id = ?", Integer.class, categoryId);
        return insert("INSERT INTO menus(category_id, name, price, descr, sort) VALUES (?, ?, ?, ?, ?)",
                categoryId, need(name, "메뉴 이름"), price, descr == null ? "" : descr.trim(), max + 1);
    }

    public void updateMenu(long id, long categoryId, String name, int price, String descr, boolean soldout) {
        if (price < 0) throw new IllegalArgumentException("가격은 0원 이상이어야 해요");
        // The menu can move to another category but keeps its old sort value.
        db.update("UPDATE menus SET category_id = ?, name = ?, price = ?, descr = ?, soldout = ? WHERE id = ?",
                categoryId, need(name, "메뉴 이름"), price, descr == null ? "" : descr.trim(), soldout ? 1 : 0, id);
    }

    public void soldout(long id, boolean v) {
        db.update("UPDATE menus SET soldout = ? WHERE id = ?", v ? 1 : 0, id);
    }

    public void deleteMenu(long id) {
        db.update("UPDATE menus SET active = 0 WHERE id = ?", id);
    }

    @Transactional
    public void reorder(String kind, List<Long> ids) {
        // The table name is inserted into the SQL text, so only these three names are accepted.
        if (!List.of("categories", "menus", "dining_tables").contains(kind))
            throw new IllegalArgumentException("잘못된 종류");
        // Position in ids becomes the sort value, starting at 1.
        for (int i = 0; i < ids.size(); i++)
            db.update("UPDATE " + kind + " SET sort = ? WHERE id = ?", i + 1, ids.get(i));
    }

    // ================= 테이블 =================
    public List<Map<String, Object>> tables() {
        // Every active table appears; bill columns are NULL when it has no open bill. item_count
        // sums quantities of uncanceled items and new_orders counts unacked batches.
        return db.queryForList(
                "SELECT t.id, t.name, b.id AS bill_id, b.total, b.subtotal, b.opened_at,\n"
              + "       (SELECT COALESCE(SUM(qty), 0) FROM items i WHERE i.bill_id = b.id AND i.canceled = 0) AS item_count,\n"
              + "       (SELECT COUNT(*) FROM batches x WHERE x.bill_id = b.id AND x.acked = 0) AS new_orders\n"
              + "  FROM dining_tables t\n"
              + "  LEFT JOIN bills b ON b.table_id = t.id AND b.status = 'open'\n"
              + " WHERE t.active = 1\n"
              + " ORDER BY t.sort, t.id");
    }

    public long addTable(String name) {
        Integer max = db.queryForObject("SELECT COALESCE(MAX(sort), 0) FROM dining_tables", Integer.class);
        return insert("INSERT INTO dining_tables(name, sort) VALUES (?, ?)", need(name, "테이블 이름"), max + 1);
    }

    public void renameTable(long id, String name) {
        db.update("UPDATE dining_tables SET name = ? WHERE id = ?", need(name, "테이블 이름"), id);
    }

    /** 주문이 남아 있는 테이블을 지우면 그 주문이 막다른 골목이 되니 막아 둔다. */
    public void deleteTable(long id) {
        // Only the open bill is checked; paid or canceled bills of the table do not block hiding
        // it.
        if (openBillId(id) != null) throw new IllegalStateException(
                "주문이 남아 있는 테이블은 지울 수 없어요. 먼저 결제나 취소를 해 주세요.");
        db.update("UPDATE dining_tables SET active = 0 WHERE id = ?", id);
    }

    /** 테이블의 결제 전 계산서 중 가장 최근 것. 없으면 null. */
    public Long openBillId(long tableId) {
        // If several open bills exist, the newest (highest id) is used.
        List<Long> v = db.queryForList(
                "SELECT id FROM bills WHERE table_id = ? AND status = 'open' ORDER BY id DESC LIMIT 1",
                Long.class, tableId);
        return v.isEmpty() ? null : v.get(0);
    }

    // ================= 주문 =================
    public record OrderLine(long menuId, int qty, String memo) {}

    /**
     * 손님 한 번의 입력을 주문 한 번으로 받아들인다. 전부 성공하거나 전부 실패한다.
     * 가격은 요청에서 한 글자도 받지 않고 DB의 메뉴 가격을 쓴다.
     */
    @Transactional
    public Map<String, Object> order(long tableId, List<OrderLine> lines, String device) {
        if (lines == null || lines.isEmpty()) throw new IllegalArgumentException("주문할 메뉴가 없어요");
        List<Map<String, Object>> t = db.queryForList(
                "SELECT id, name FROM dining_tables WHERE id = ? AND active = 1", tableId);
        if (t.isEmpty()) throw new IllegalArgumentException("없는 테이블이에요");

        // One timestamp is shared by a new bill's opened_at and the batch's created_at.
        String now = now();
        Long billId = openBillId(tableId);
        // A table reuses its open bill; otherwise a bill is created with the table name copied in
        // at that moment.
        if (billId == null)
            billId = insert("INSERT INTO bills(table_id, table_name, opened_at) VALUES (?, ?, ?)",
                    tableId, t.get(0).get("name"), now);

        // A batch groups everything sent in this one call, which is the unit the kitchen sees and
        // acknowledges.
        long batchId = insert("INSERT INTO batches(bill_id, created_at, device) VALUES (?, ?, ?)",
                billId, now, device == null ? "" : device);

        for (OrderLine l : lines) {
            // Checked line by line inside the transaction, so a bad later line also rolls back the
            // new bill, batch and earlier items.
            if (l.qty() <= 0 || l.qty() > 99) throw new IllegalArgumentException("수량은 1~99개예요");
            List<Map<String, Object>> m = db.queryForList(
                    "SELECT name, price, soldout FROM menus WHERE id = ? AND active = 1", l.menuId());
            if (m.isEmpty()) throw new IllegalArgumentException("메뉴가 바뀌었어요. 메뉴판을 새로 불러와 주세요.");
            // The soldout column is read through Number and compared with 1.
            if (((Number) m.get(0).get("soldout")).intValue() == 1)
                throw new IllegalArgumentException("'" + m.get(0).get("name") + "'은(는) 품절이에요");
            String memo = l.memo() == null ? "" : l.memo().trim();
            // Name and price are copied from the menu row, so later menu edits do not change this
            // bill; memo is trimmed and cut to 100 characters.
            db.update("INSERT INTO items(bill_id, batch_id, menu_id, name, price, qty, memo)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                    billId, batchId, l.menuId(), m.get(0).get("name"), m.get(0).get("price"), l.qty(),
                    memo.length() > 100 ? memo.substring(0, 100) : memo);
        }
        // Runs once after all lines, so subtotal and total reflect the whole batch.
        recalc(billId);
        return Map.of("bill_id", billId, "batch_id", batchId);
    }

    public Map<String, Object> bill(long billId) {
        List<Map<String, Object>> b = db.queryForList("SELECT * FROM bills WHERE id = ?", billId);
        if (b.isEmpty()) throw new IllegalArgumentException("없는 계산서예요");
        // The full bill row gets an "items" list holding canceled items too, each with its batch
        // time and device, ordered by batch then item id.
        Map<String, Object> bill = b.get(0);
        bill.put("items", db.queryForList(
                "SELECT i.id, i.batch_id, i.menu_id, i.name, i.price, i.qty, i.memo, i.canceled, x.created_at, x.device\n"
              + "  FROM items i JOIN batches x ON x.id = i.batch_id\n"
              + " WHERE i.bill_id = ? ORDER BY i.batch_id, i.id", billId));
        return bill;
    }

    /** 계산서가 없어도 빈 계산서를 되돌려 준다. */
    public Map<String, Object> tableBill(long tableId) {
        Long id = openBillId(tableId);
        // The empty form carries only table_id, items and total, not the columns of a real bill.
        return id == null ? Map.of("table_id", tableId, "items", List.of(), "total", 0) : bill(id);
    }

    /** qty가 0 이하면 '취소'. 주문을 지우지 않아 주방과 어긋나지 않는다. */
    @Transactional
    public void setQty(long itemId, int qty) {
        // Throws before any update if the item is missing or its bill is no longer open.
        Long billId = openItemBill(itemId);
        if (qty <= 0) db.update("UPDATE items SET canceled = 1 WHERE id = ?", itemId);
        else db.update("UPDATE items SET qty = ?, canceled = 0 WHERE id = ?", Math.min(qty, 99), itemId);
        recalc(billId);
    }

    private Long openItemBill(long itemId) {
        List<Map<String, Object>> r = db.queryForList(
                "SELECT b.id, b.status FROM items i JOIN bills b ON b.id = i.bill_id WHERE i.id = ?", itemId);
        if (r.isEmpty()) throw new IllegalArgumentException("없는 주문 항목이에요");
        if (!"open".equals(r.get(0).get("status")))
            throw new IllegalStateException("이미 결제한 주문은 바꿀 수 없어요");
        return ((Number) r.get(0).get("id")).longValue();
    }

    /**
     * Subtotal sums price * qty of uncanceled items, then total is subtotal minus discount with a
     * floor of 0. Example: 9000 x 2 plus a canceled 2000 gives subtotal 18000; with discount 3000,
     * total is 15000.
     */
    private void recalc(long billId) {
        db.update("UPDATE bills SET subtotal = (SELECT COALESCE(SUM(price * qty), 0)"
                + " FROM items WHERE bill_id = bills.id AND canceled = 0)\n WHERE id = ?", billId);
        db.update("UPDATE bills SET total = MAX(subtotal - discount, 0) WHERE id = ?", billId);
    }

    // ================= 결제 =================
    /**
     * cashReceipt = 현금영수증을 발행했는지 여부.
     */
    @Transactional
    public Map<String, Object> pay(long billId, String method, int discount, Integer received,
                                   String memo, String approval, boolean cashReceipt) {
        // The open bill row supplies the subtotal last computed by recalc().
        Map<String, Object> b = mustOpen(billId);
        // The method must be one of the currently configured methods.
        if (!methods().contains(method)) throw new IllegalArgumentException("결제 방법을 골라 주세요");
        String appr = approval == null ? "" : approval.trim();
        if (appr.length() > 30) appr = appr.substring(0, 30);
        int subtotal = ((Number) b.get("subtotal")).intValue();
        // Discount may range from 0 to the whole subtotal.
        if (discount < 0 || discount > subtotal) throw new IllegalArgumentException("할인 금액이 올바르지 않아요");
        int total = subtotal - discount;
        // received is optional; null means no amount was entered and the change is 0. Example:
        // subtotal 18000, discount 3000, received 20000 gives total 15000 and change 5000.
        if (received != null && received < total) throw new IllegalArgumentException("받은 금액이 결제 금액보다 적어요");
        LocalDateTime now = LocalDateTime.now();
        // biz_date is derived from the payment time via bizDate(), which report() filters on.
        db.update("UPDATE bills SET status = 'paid', paid_at = ?, biz_date = ?, discount = ?, total = ?,"
                        + " method = ?, received = ?, memo = ?, approval = ?, cash_receipt = ? WHERE id = ?",
                now.format(TS), bizDate(now).toString(), discount, total, method, received,
                memo == null ? "" : memo, appr, cashReceipt ? 1 : 0, billId);
        // Marks every batch of the bill acknowledged, so newCount() and newOnly kitchen lists no
        // longer include them.
        db.update("UPDATE batches SET acked = 1 WHERE bill_id = ?", billId);
        return Map.of("total", total, "change", received == null ? 0 : received - total);
    }

    /** 실수로 눌렀을 때를 위해 결제 취소. 같은 테이블에 새 주문이 생겨 있으면 되돌릴 수 없다. */
    @Transactional
    public void unpay(long billId) {
        List<Map<String, Object>> b = db.queryForList("SELECT table_id, status FROM bills WHERE id = ?", billId);
        // Only a paid bill can be reopened; canceled or open bills are refused.
        if (b.isEmpty() || !"paid".equals(b.get(0).get("status")))
            throw new IllegalStateException("결제된 계산서가 아니에요");
        long tableId = ((Number) b.get(0).get("table_id")).longValue();
        // Reopening is refused while the table already has an open bill.
        if (openBillId(tableId) != null)
            throw new IllegalStateException("그 테이블에 이미 다른 주문이 있어서 되돌릴 수 없어요");
        // Payment fields and discount are reset while memo is left unchanged; recalc then rebuilds
        // total from the items.
        db.update("UPDATE bills SET status = 'open', paid_at = NULL, biz_date = NULL, method = NULL,"
                + " received = NULL, discount = 0, approval = '', cash_receipt = 0 WHERE id = ?", billId);
        recalc(billId);
    }

    @Transactional
    public void cancelBill(long billId, String memo) {
        mustOpen(billId);
        LocalDateTime now = LocalDateTime.now();
        // The cancel time goes into paid_at and biz_date, so report() counts the cancel on that
        // business day; the item rows stay.
        db.update("UPDATE bills SET status = 'canceled', paid_at = ?, biz_date = ?, memo = ? WHERE id = ?",
                now.format(TS), bizDate(now).toString(), memo == null ? "" : memo, billId);
        db.update("UPDATE batches SET acked = 1 WHERE bill_id = ?", billId);
    }

    /** 손님이 자리를 옮길 때. 이미 주문이 있는 테이블이면 그쪽 주문으로 합친다. */
    @Transactional
    public void move(long billId, long toTable) {
        mustOpen(billId);
        List<Map<String, Object>> t = db.queryForList(
                "SELECT name FROM dining_tables WHERE id = ? AND active = 1", toTable);
        if (t.isEmpty()) throw new IllegalArgumentException("없는 테이블이에요");
        Long target = openBillId(toTable);
        // target is unboxed and compared with billId as a number; moving to the bill's own table
        // changes nothing.
        if (target != null && target == billId) return; // 같은 테이블 — 할 일 없음
        if (target == null) {
            // With no open bill at the destination, the bill itself changes table and takes the
            // new table name.
            db.update("UPDATE bills SET table_id = ?, table_name = ? WHERE id = ?",
                    toTable, t.get(0).get("name"), billId);
        } else {
            // Items and batches move before the source bill is deleted; the target keeps its own
            // discount and recalc adds the moved items.
            db.update("UPDATE items SET bill_id = ? WHERE bill_id = ?", target, billId);
            db.update("UPDATE batches SET bill_id = ? WHERE bill_id = ?", target, billId);
            db.update("DELETE FROM bills WHERE id = ?", billId);
            recalc(target);
        }
    }

    private Map<String, Object> mustOpen(long billId) {
        List<Map<String, Object>> b = db.queryForList("SELECT * FROM bills WHERE id = ?", billId);
        if (b.isEmpty()) throw new IllegalArgumentException("없는 계산서예요");
        // Paid and canceled bills both count as already handled.
        if (!"open".equals(b.get(0).get("status"))) throw new IllegalStateException("이미 처리된 계산서예요");
        return b.get(0);
    }

    // ================= 주방 =================
    public List<Map<String, Object>> batches(boolean newOnly, String since) {
        // Passing 1 limits the list to unacked batches. since is compared as text with created_at;
        // the null default "0000" sorts before any stored timestamp, so every batch qualifies.
        // Newest first, at most 300.
        List<Map<String, Object>> list = db.queryForList(
                "SELECT x.id, x.bill_id, x.created_at, x.device, x.acked, b.table_name, b.status\n"
              + "  FROM batches x JOIN bills b ON b.id = x.bill_id\n"
              + " WHERE (? = 0 OR x.acked = 0) AND x.created_at >= ?\n"
              + " ORDER BY x.id DESC LIMIT 300",
                newOnly ? 1 : 0, since == null ? "0000" : since);
        // Each batch gets its items, canceled ones included, in insertion order.
        for (Map<String, Object> x : list)
            x.put("items", db.queryForList(
                    "SELECT name, qty, memo, canceled FROM items WHERE batch_id = ? ORDER BY id", x.get("id")));
        return list;
    }

    public void ack(Long batchId) {
        // A null id acknowledges every pending batch at once.
        if (batchId == null) db.update("UPDATE batches SET acked = 1 WHERE acked = 0");
        else db.update("UPDATE batches SET acked = 1 WHERE id = ?", batchId);
    }

    public int newCount() {
        return count("SELECT COUNT(*) FROM batches WHERE acked = 0");
    }

    // ================= 매출 =================
    public LocalDate bizDate(LocalDateTime t) {
        // Subtracting the start hour makes late-night sales count for the previous day: with 5,
        // 02:30 falls on the previous calendar date and 05:00 on the same date.
        int h = Integer.parseInt(setting("day_start_hour", "5"));
        return t.minusHours(h).toLocalDate();
    }

    public Map<String, Object> report(LocalDate from, LocalDate to) {
        // ISO date strings compare in date order, so BETWEEN on biz_date is an inclusive date
        // range.
        String f = from.toString();
        String t = to.toString();
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("from", f);
        r.put("to", t);
        // sales sums totals after discount, gross sums subtotals, and cash_receipts sums the 0/1
        // flags, giving a count.
        r.put("summary", db.queryForMap(
                "SELECT COUNT(*) AS bills, COALESCE(SUM(total), 0) AS sales, COALESCE(SUM(subtotal), 0) AS gross,\n"
              + "       COALESCE(SUM(discount), 0) AS discount, COALESCE(SUM(cash_receipt), 0) AS cash_receipts\n"
              + "  FROM bills WHERE status = 'paid' AND biz_date BETWEEN ? AND ?", f, t));
        r.put("canceled", count(
                "SELECT COUNT(*) FROM bills WHERE status = 'canceled' AND biz_date BETWEEN '" + f + "' AND '" + t + "'"));
        r.put("by_method", db.queryForList(
                "SELECT method, COUNT(*) AS bills, SUM(total) AS sales FROM bills\n"
              + " WHERE status = 'paid' AND biz_date BETWEEN ? AND ? GROUP BY method ORDER BY sales DESC", f, t));
        // Grouped by the name copied into each item, so a renamed menu appears as separate rows.
        r.put("by_menu", db.queryForList(
                "SELECT i.name, SUM(i.qty) AS qty, SUM(i.qty * i.price) AS amount\n"
              + "  FROM items i JOIN bills b ON b.id = i.bill_id\n"
              + " WHERE b.status = 'paid' AND b.biz_date BETWEEN ? AND ? AND i.canceled = 0\n"
              + " GROUP BY i.name ORDER BY amount DESC, qty DESC", f, t));
        // 하루짜리면 시간대별, 기간이면 날짜별로 보여 준다.
        boolean oneDay = f.equals(t);
        // A single day is grouped by the hour of paid_at, so hours before the day start (e.g. 0 to
        // 4 with start 5) show up as small keys; a range is grouped by biz_date.
        r.put("by_time", oneDay
                ? db.queryForList("SELECT CAST(substr(paid_at, 12, 2) AS INTEGER) AS k, COUNT(*) AS bills,"
                        + " SUM(total) AS sales FROM bills\n WHERE status = 'paid' AND biz_date = ?"
                        + " GROUP BY k ORDER BY k", f)
                : db.queryForList("SELECT biz_date AS k, COUNT(*) AS bills, SUM(total) AS sales FROM bills\n"
                        + " WHERE status = 'paid' AND biz_date BETWEEN ? AND ? GROUP BY biz_date ORDER BY biz_date", f, t));
        r.put("time_unit", oneDay ? "hour" : "day");
        // Lists both paid and canceled bills of the range, newest paid_at first.
        r.put("bills", db.queryForList(
                "SELECT id, table_name, status, opened_at, paid_at, subtotal, discount, total, method,"
              + " received, memo,\n       approval, cash_receipt\n  FROM bills"
              + " WHERE status IN ('paid', 'canceled') AND biz_date BETWEEN ? AND ?"
              + " ORDER BY paid_at DESC", f, t));
        return r;
    }

    // ================= 공통 =================
    public static String now() { return LocalDateTime.now().format(TS); }

    private int count(String sql) {
        Integer n = db.queryForObject(sql, Integer.class);
        // A null count result is treated as 0.
        return n == null ? 0 : n;
    }

    private long insert(String sql, Object... args) {
        var kh = new GeneratedKeyHolder();
        // Arguments are bound in order to the placeholders, and the generated key is requested
        // from the driver.
        db.update(con -> {
            var ps = con.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            return ps;
        }, kh);
        // If the key holder yields no key or throws, SQLite's last_insert_rowid() is queried
        // instead, and 0 is returned if that is null too.
        try {
            Number key = kh.getKey();
            if (key != null) return key.longValue();
        } catch (RuntimeException ignore) { /* 키 홀더가 비어 있으면 아래로 넘어간다 */ }
        // 폴백 — 같은 커넥션에서 방금 넣은 행의 id.
        Long id = db.queryForObject("SELECT last_insert_rowid()", Long.class);
        return id == null ? 0L : id;
    }

    private static String need(String s, String what) {
        // Blank or null input is rejected; otherwise the trimmed value is cut to 40 characters.
        if (s == null || s.trim().isEmpty()) throw new IllegalArgumentException(what + "을(를) 넣어 주세요");
        String v = s.trim();
        return v.length() > 40 ? v.substring(0, 40) : v;
    }

    public static List<Long> ids(List<?> raw) {
        List<Long> out = new ArrayList<>();
        // Each element must be a Number; it is converted to long, e.g. a parsed Integer 7 becomes
        // 7L.
        for (Object o : raw) out.add(((Number) o).longValue());
        return out;
    }
}
