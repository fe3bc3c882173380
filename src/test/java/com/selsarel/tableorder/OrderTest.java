/*
 * Drives the phone ordering flow and the admin bill operations end to end: placing orders, paying
 * with discount and change, undoing payment, cancelling, moving and merging bills, kitchen order
 * lists with acknowledgement, long-poll events and the sales report with its CSV export. Each test
 * opens its own table through newTable so bills from other tests do not mix in, and counts that
 * other tests can raise are read first or checked with lower bounds. Wrong-PIN lockout is tried
 * from a separate remote address so other requests are not blocked.
 */
package com.selsarel.tableorder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/** 폰 주문, 계산서(결제·되돌리기·취소·옮기기), 주방 주문과 신호, 매출. 메뉴 1 = 김치찌개 9000원, 11 = 콜라 2000원. */
class OrderTest extends ShopTest {

    @Test
    void phoneOrderShowsOnTheTable() throws Exception {
        String pin = pin();
        assertThat(ok(get("/p/check").header("X-Pin", pin)).get("ok").asBoolean()).isTrue();
        assertThat(ok(get("/p/menu").header("X-Pin", pin)).findValuesAsText("name")).contains("김치찌개");
        long t = newTable("폰 주문");
        assertThat(ok(get("/p/tables").header("X-Pin", pin)).findValuesAsText("name")).contains("폰 주문");
        // The request carries a price of 1, which the server ignores, so the total is 9000 × 2 =
        // 18000.
        long bill = ok(body(post("/p/order").header("X-Pin", pin), "{\"table_id\":" + t
                + ",\"items\":[{\"menu_id\":1,\"qty\":2,\"memo\":\"덜 맵게\",\"price\":1}],\"device\":\"갤럭시\"}")).get("bill_id").asLong();
        JsonNode b = ok(get("/a/table/" + t));
        assertThat(b.get("id").asLong()).isEqualTo(bill);
        assertThat(b.get("total").asInt()).isEqualTo(18000); // 가격은 요청이 아니라 메뉴에서
        assertThat(b.at("/items/0/memo").asText()).isEqualTo("덜 맵게");
        assertThat(b.at("/items/0/device").asText()).isEqualTo("갤럭시 (127.0.0.1)");
        // The phone view of the table, behind the PIN, shows the same total as the admin view.
        assertThat(ok(get("/p/table/" + t).header("X-Pin", pin)).get("total").asInt()).isEqualTo(18000);
    }

    @Test
    void wrongPinIs403AndEightInARowLockFor429() throws Exception {
        // A documentation-range address keeps the lockout from affecting the other tests, which
        // use the default address.
        String ip = "192.0.2.8";
        for (int i = 0; i < 7; i++) call(403, from(ip, get("/p/check").header("X-Pin", "x")));
        ok(from(ip, get("/p/check").header("X-Pin", pin()))); // 맞히면 다시 센다
        // A request with no PIN header also counts as a wrong PIN.
        for (int i = 0; i < 7; i++) call(403, from(ip, get("/p/check")));
        ok(from(ip, get("/p/check").header("X-Pin", pin())));
        // Eight wrong PINs in a row lock the address, and then even the correct PIN gets 429 with
        // a message about one minute.
        for (int i = 0; i < 8; i++) call(403, from(ip, get("/p/check").header("X-Pin", "x")));
        assertThat(call(429, from(ip, get("/p/check").header("X-Pin", pin()))).get("error").asText()).contains("1분");
        ok(get("/p/check").header("X-Pin", pin())); // 다른 주소는 막히지 않는다
    }

    @Test
    void orderRulesAreAllOrNothing() throws Exception {
        long t = newTable("규칙");
        // Each row is an items list that breaks one rule; the last row mixes a valid line with an
        // unknown menu id.
        String[][] bad = {
            {"", "주문할 메뉴가 없어요"},
            {line(1, 0), "수량은 1~99개예요"},
            {line(1, 100), "수량은 1~99개예요"},
            {line(1, 1) + "," + line(999, 1), "메뉴가 바뀌었어요. 메뉴판을 새로 불러와 주세요."},
        };
        for (String[] c : bad)
            assertThat(call(400, orderRequest(t, c[0])).get("error").asText()).isEqualTo(c[1]);
        // Nothing from the valid line in the mixed row was saved, so a failing order leaves no
        // partial items.
        assertThat(ok(get("/a/table/" + t)).get("items").size()).isZero();
        // An order for a table id that does not exist is also refused.
        call(400, orderRequest(99999, line(1, 1)));
    }

    @Test
    void payWithDiscountAndChangeThenUndo() throws Exception {
        long t = newTable("결제");
        long bill = phoneOrder(t, line(1, 2));
        // 9000 × 2 = 18000, less a 1000 discount, is 17000, and 20000 received gives 3000 change.
        JsonNode r = ok(body(post("/a/bill/" + bill + "/pay"),
                "{\"method\":\"현금\",\"discount\":1000,\"received\":20000,\"memo\":\"단골\",\"approval\":\"A1\",\"cash_receipt\":true}"));
        assertThat(r.get("total").asInt()).isEqualTo(17000);
        assertThat(r.get("change").asInt()).isEqualTo(3000);
        JsonNode b = ok(get("/a/bill/" + bill));
        assertThat(b.get("status").asText()).isEqualTo("paid");
        // The approval "A1" and the cash receipt flag 1 are joined into one string for a single
        // check.
        assertThat(b.get("approval").asText() + b.get("cash_receipt").asInt()).isEqualTo("A11");
        // A paid bill no longer shows on the table.
        assertThat(ok(get("/a/table/" + t)).get("items").size()).isZero();
        ok(post("/a/bill/" + bill + "/unpay"));
        b = ok(get("/a/table/" + t));
        // Undoing payment reopens the bill with its total of 18000 and the discount reset to 0.
        assertThat(b.get("status").asText() + b.get("total").asInt() + b.get("discount").asInt()).isEqualTo("open180000");
    }

    @Test
    void payAndUndoRules() throws Exception {
        long t = newTable("결제 규칙");
        long bill = phoneOrder(t, line(1, 1));
        // The method is not in the settings list, the discount of 10000 exceeds the 9000 total,
        // and 7000 received is less than 9000 − 1000 = 8000.
        String[][] bad = {
            {"{\"method\":\"외상\"}", "결제 방법을 골라 주세요"},
            {"{\"method\":\"카드\",\"discount\":10000}", "할인 금액이 올바르지 않아요"},
            {"{\"method\":\"현금\",\"discount\":1000,\"received\":7000}", "받은 금액이 결제 금액보다 적어요"},
        };
        for (String[] c : bad)
            assertThat(call(400, body(post("/a/bill/" + bill + "/pay"), c[0])).get("error").asText()).isEqualTo(c[1]);
        // The item id is read before paying so its edit can be tried on the paid bill.
        long item = ok(get("/a/bill/" + bill)).at("/items/0/id").asLong();
        ok(body(post("/a/bill/" + bill + "/pay"), "{\"method\":\"카드\"}"));
        assertThat(call(400, body(post("/a/bill/" + bill + "/pay"), "{\"method\":\"카드\"}")).get("error").asText())
                .isEqualTo("이미 처리된 계산서예요");
        assertThat(call(400, body(put("/a/item/" + item), "{\"qty\":2}")).get("error").asText())
                .isEqualTo("이미 결제한 주문은 바꿀 수 없어요");
        // A new order on the same table opens another bill, and that is why undoing the first
        // payment is refused.
        phoneOrder(t, line(11, 1));
        assertThat(call(400, post("/a/bill/" + bill + "/unpay")).get("error").asText()).contains("이미 다른 주문이 있어서");
    }

    @Test
    void itemQtyChangeAndCancel() throws Exception {
        long t = newTable("수량");
        long bill = phoneOrder(t, line(1, 1) + "," + line(11, 1));
        JsonNode items = ok(get("/a/bill/" + bill)).get("items");
        // The first item, at 9000, goes to quantity 3, so 27000.
        ok(body(put("/a/item/" + items.at("/0/id").asLong()), "{\"qty\":3}"));
        // Quantity 0 marks the item cancelled instead of removing it, so it stays at index 1 and
        // drops out of the total.
        ok(body(put("/a/item/" + items.at("/1/id").asLong()), "{\"qty\":0}"));
        JsonNode b = ok(get("/a/bill/" + bill));
        assertThat(b.get("total").asInt()).isEqualTo(27000);
        assertThat(b.at("/items/1/canceled").asInt()).isEqualTo(1);
    }

    @Test
    void moveMergeAndCancelBill() throws Exception {
        long a = newTable("옮길 곳"), b = newTable("합칠 곳"), c = newTable("시작");
        long bill = phoneOrder(c, line(1, 1));
        // Moving to an empty table carries the bill over and leaves the source table empty.
        ok(body(post("/a/bill/" + bill + "/move"), "{\"table_id\":" + a + "}"));
        assertThat(ok(get("/a/table/" + a)).get("table_name").asText()).isEqualTo("옮길 곳");
        assertThat(ok(get("/a/table/" + c)).get("items").size()).isZero();
        long target = phoneOrder(b, line(11, 1));
        // Moving onto a table that already has an open bill merges into that bill: 9000 + 2000 =
        // 11000, and the moved bill id no longer exists.
        ok(body(post("/a/bill/" + bill + "/move"), "{\"table_id\":" + b + "}"));
        JsonNode merged = ok(get("/a/table/" + b));
        assertThat(merged.get("id").asLong()).isEqualTo(target);
        assertThat(merged.get("total").asInt()).isEqualTo(11000);
        assertThat(call(400, get("/a/bill/" + bill)).get("error").asText()).isEqualTo("없는 계산서예요");
        // Cancelling keeps the bill with status canceled and the given memo, and frees the table.
        ok(body(post("/a/bill/" + target + "/cancel"), "{\"memo\":\"손님 나감\"}"));
        JsonNode canceled = ok(get("/a/bill/" + target));
        assertThat(canceled.get("status").asText() + canceled.get("memo").asText()).isEqualTo("canceled손님 나감");
        assertThat(ok(get("/a/table/" + b)).get("items").size()).isZero();
    }

    @Test
    void kitchenOrdersAndAck() throws Exception {
        long t = newTable("주방");
        phoneOrder(t, line(1, 1));
        phoneOrder(t, line(11, 2));
        JsonNode fresh = ok(get("/a/orders?newOnly=1"));
        // The new-only list is newest first, so index 1 is the first order and index 0 the second.
        long first = fresh.at("/1/id").asLong(), second = fresh.at("/0/id").asLong();
        assertThat(fresh.at("/0/items/0/name").asText() + fresh.at("/0/items/0/qty").asInt()).isEqualTo("콜라2");
        // The count is read rather than assumed because other tests leave orders unacknowledged.
        int count = ok(get("/a/state")).get("new_orders").asInt();
        // Acknowledging by id removes only that order from the new-only list and lowers the count
        // by one.
        ok(post("/a/ack?id=" + first));
        assertThat(ok(get("/a/orders?newOnly=1")).findValuesAsText("id")).doesNotContain("" + first).contains("" + second);
        assertThat(ok(get("/a/state")).get("new_orders").asInt()).isEqualTo(count - 1);
        assertThat(ok(get("/a/orders")).findValuesAsText("id")).contains("" + first, "" + second); // 오늘 영업일치는 확인한 것도
        // Acknowledging with no id clears every new order.
        ok(post("/a/ack"));
        assertThat(ok(get("/a/state")).get("new_orders").asInt()).isZero();
    }

    @Test
    void eventsWakeOnANewOrder() throws Exception {
        long t = newTable("신호");
        // The current event sequence is read so the wait below returns only on a later event.
        long seq = ok(get("/a/state")).get("seq").asLong();
        // The events call long-polls, so it runs on another thread while this thread places the
        // order.
        CompletableFuture<JsonNode> wait = CompletableFuture.supplyAsync(() -> {
            try { return ok(get("/a/events?after=" + seq)); } catch (Exception e) { throw new RuntimeException(e); }
        });
        // After 300 ms the call must still be waiting, which shows it blocks until something
        // happens.
        Thread.sleep(300);
        assertThat(wait).isNotDone();
        phoneOrder(t, line(1, 1));
        JsonNode e = wait.get(5, TimeUnit.SECONDS);
        // A single order raises the sequence by exactly one.
        assertThat(e.get("seq").asLong()).isEqualTo(seq + 1);
        assertThat(e.get("new_orders").asInt()).isPositive();
    }

    @Test
    void salesReportAndCsv() throws Exception {
        long t = newTable("매출");
        // 2 × 9000 + 2000 = 20000.
        long bill = phoneOrder(t, line(1, 2) + "," + line(11, 1));
        ok(body(post("/a/bill/" + bill + "/pay"), "{\"method\":\"카드\",\"discount\":0,\"approval\":\"77\",\"cash_receipt\":false}"));
        String today = ok(get("/a/today")).get("date").asText();
        JsonNode r = ok(get("/a/report?from=" + today + "&to=" + today));
        assertThat(r.get("time_unit").asText()).isEqualTo("hour");
        // At least, because paid bills from other tests on the same business day are counted too.
        assertThat(r.at("/summary/sales").asInt()).isGreaterThanOrEqualTo(20000);
        assertThat(r.get("by_method").findValuesAsText("method")).contains("카드");
        assertThat(r.get("by_menu").findValuesAsText("name")).contains("김치찌개", "콜라");
        assertThat(r.get("bills").findValuesAsText("id")).contains("" + bill);
        // A seven-day range switches the time buckets from hours to days.
        String from = java.time.LocalDate.parse(today).minusDays(6).toString();
        JsonNode week = ok(get("/a/report?from=" + from + "&to=" + today));
        assertThat(week.get("time_unit").asText()).isEqualTo("day");
        assertThat(week.get("by_time").findValuesAsText("k")).contains(today);

        MockHttpServletResponse csv = mvc.perform(get("/a/report.csv?from=" + today + "&to=" + today)).andReturn().getResponse();
        assertThat(csv.getHeader("Content-Disposition"))
                .endsWith("''%EC%A0%95%EC%82%B0_" + today + ".csv"); // 정산_날짜.csv
        byte[] bytes = csv.getContentAsByteArray();
        // The export starts with the UTF-8 byte order mark.
        assertThat(new byte[] {bytes[0], bytes[1], bytes[2]}).isEqualTo(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        // Rows end with CRLF, and the bill's row holds the amounts 20000, 0 and 20000, method 카드
        // and approval 77.
        assertThat(new String(bytes, StandardCharsets.UTF_8))
                .contains("\r\n" + bill + ",매출,결제,").contains(",20000,0,20000,카드,77,,").contains("\r\n김치찌개,");
    }
}
