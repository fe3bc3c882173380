/*
 * Exercises the admin API for categories, menus, tables and shop settings through the shared
 * helpers in the base class, checking both the success paths and the exact Korean rule messages
 * returned with status 400. Each test builds its own categories or tables and cleans up where it
 * can, because all test classes share one database file. The settings test changes the PIN, so
 * later tests must read it through pin() rather than assume a value.
 */
package com.selsarel.tableorder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.time.LocalDateTime;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** 메뉴, 테이블, 설정 관리. */
class ManageTest extends ShopTest {

    @Autowired
    Store store;

    /**
     * Scans the admin menu tree, a list of categories, for the one with the given id and returns
     * null when none matches, which is how deletion is proven.
     */
    JsonNode category(long id) throws Exception {
        for (JsonNode c : ok(get("/a/menu"))) if (c.get("id").asLong() == id) return c;
        return null;
    }

    @Test
    void menuAddEditSoldoutReorderDelete() throws Exception {
        // Creates a fresh category so this test's menus stay apart from the seeded ones.
        long cat = ok(body(post("/a/category"), "{\"name\":\"분식\"}")).get("id").asLong();
        ok(body(put("/a/category/" + cat), "{\"name\":\"분식류\"}"));
        long a = ok(body(post("/a/menu"), "{\"category_id\":" + cat + ",\"name\":\"떡볶이\",\"price\":6000,\"descr\":\"매콤\"}")).get("id").asLong();
        long b = ok(body(post("/a/menu"), "{\"category_id\":" + cat + ",\"name\":\"순대\",\"price\":5000}")).get("id").asLong();
        ok(body(put("/a/menu/" + a), "{\"category_id\":" + cat + ",\"name\":\"떡볶이\",\"price\":6500,\"descr\":\"\",\"soldout\":false}"));
        // Reorder takes the full id list in the new order, so sending b before a puts the second
        // menu first.
        ok(body(post("/a/reorder/menus"), "[" + b + "," + a + "]"));
        JsonNode c = category(cat);
        assertThat(c.get("name").asText()).isEqualTo("분식류");
        // Only this test's two menus live in the new category, so containsExactly can check the
        // order exactly.
        assertThat(c.get("menus").findValuesAsText("name")).containsExactly("순대", "떡볶이");
        // Index 1 is menu a after the reorder, showing the earlier price edit to 6500 was kept.
        assertThat(c.at("/menus/1/price").asInt()).isEqualTo(6500);

        long t = newTable("품절");
        // The soldout flag is toggled by a query parameter, and while it is true any phone order
        // that includes the menu is refused as a whole.
        ok(post("/a/menu/" + a + "/soldout?v=true"));
        assertThat(call(400, orderRequest(t, line(a, 1)))
                .get("error").asText()).isEqualTo("'떡볶이'은(는) 품절이에요");
        ok(post("/a/menu/" + a + "/soldout?v=false"));
        // Clearing the flag makes the same order go through, and phoneOrder fails the test if it
        // does not return 200.
        phoneOrder(t, line(a, 1));

        ok(delete("/a/menu/" + b));
        assertThat(category(cat).get("menus").findValuesAsText("name")).containsExactly("떡볶이");
        // Menu a is still in the category, yet the category can be deleted.
        ok(delete("/a/category/" + cat));
        assertThat(category(cat)).isNull();
        // After the category is gone, ordering menu a gets the stale-menu message, so its menus no
        // longer count as orderable.
        assertThat(call(400, orderRequest(t, line(a, 1)))
                .get("error").asText()).startsWith("메뉴가 바뀌었어요");
    }

    @Test
    void menuRules() throws Exception {
        // A negative price is refused before the category id is looked at.
        assertThat(call(400, body(post("/a/menu"), "{\"category_id\":1,\"name\":\"공짜\",\"price\":-1}")).get("error").asText())
                .isEqualTo("가격은 0원 이상이어야 해요");
        assertThat(call(400, body(post("/a/category"), "{}")).get("error").asText()).isEqualTo("분류 이름을(를) 넣어 주세요");
        // Reorder accepts only certain kinds of list, and "settings" is not one of them.
        assertThat(call(400, body(post("/a/reorder/settings"), "[1]")).get("error").asText()).isEqualTo("잘못된 종류");
    }

    @Test
    void tablesAddRenameReorderDelete() throws Exception {
        // Two new tables are created so renaming and reordering never touch the seeded ones.
        long a = newTable("룸1"), b = newTable("룸2");
        ok(body(put("/a/table/" + a), "{\"name\":\"룸A\"}"));
        ok(body(post("/a/reorder/dining_tables"), "[" + b + "," + a + "]"));
        // containsSubsequence is used because the state list also holds seeded tables and tables
        // from other tests.
        assertThat(ok(get("/a/state")).get("tables").findValuesAsText("name")).containsSubsequence("룸2", "룸A");
        long bill = phoneOrder(a, line(1, 1));
        // A table with an open bill cannot be deleted, so the bill is cancelled first to free the
        // table.
        assertThat(call(400, delete("/a/table/" + a)).get("error").asText()).startsWith("주문이 남아 있는 테이블은 지울 수 없어요");
        ok(body(post("/a/bill/" + bill + "/cancel"), "{}"));
        ok(delete("/a/table/" + a));
        // The phone-side table list, read with the PIN, no longer shows the deleted table.
        assertThat(ok(get("/p/tables").header("X-Pin", pin())).findValuesAsText("name")).doesNotContain("룸A");
        assertThat(call(400, orderRequest(a, line(1, 1)))
                .get("error").asText()).isEqualTo("없는 테이블이에요");
    }

    @Test
    void settingsSaveAndRefuse() throws Exception {
        String old = pin();
        // The name has spaces at both ends and 35 characters, and the method list has padding, a
        // duplicate, a blank and a comma inside a name.
        JsonNode s = ok(body(put("/a/settings"), "{\"store_name\":\" " + "가".repeat(35) + " \",\"pin\":\"24680\","
                + "\"methods\":[\" 현금 \",\"카드\",\"카드\",\"\",\"네이버,페이\"],\"day_start_hour\":6}"));
        // Trimmed, then cut to 30 characters.
        assertThat(s.get("store_name").asText()).isEqualTo("가".repeat(30));
        // Names are trimmed, the duplicate and the blank are dropped, the comma is removed, and
        // the first-seen order is kept.
        assertThat(s.get("methods").toString()).isEqualTo("[\"현금\",\"카드\",\"네이버페이\"]");
        // With the day starting at 6, 05:30 on the 10th still belongs to business day the 9th.
        assertThat(store.bizDate(LocalDateTime.parse("2026-12-10T05:30"))).hasToString("2026-12-09");
        assertThat(store.bizDate(LocalDateTime.parse("2026-12-10T06:00"))).hasToString("2026-12-10");
        // The old PIN stops working at once and the new one is accepted.
        call(403, get("/p/check").header("X-Pin", old));
        ok(get("/p/check").header("X-Pin", "24680"));

        // Each pair is a settings body that breaks one rule, with the message that must come back;
        // the hour must lie from 0 to 12 and the PIN must be 4 to 8 digits.
        String[][] bad = {
            {"{\"store_name\":\"  \"}", "가게 이름을 넣어 주세요"},
            {"{\"pin\":\"12a4\"}", "PIN 은 숫자 4~8자리예요"},
            {"{\"pin\":\"123456789\"}", "PIN 은 숫자 4~8자리예요"},
            {"{\"methods\":[\" \"]}", "결제 방법이 하나는 있어야 해요"},
            {"{\"methods\":[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\",\"10\",\"11\",\"12\",\"13\"]}", "결제 방법은 12개까지예요"},
            {"{\"methods\":[\"아주아주긴결제방법이름\"]}", "결제 방법 이름은 10자까지예요: 아주아주긴결제방법이름"},
            {"{\"day_start_hour\":13}", "영업일 시작 시각은 0~12시예요"},
            {"{\"day_start_hour\":-1}", "영업일 시작 시각은 0~12시예요"},
        };
        for (String[] c : bad) assertThat(call(400, body(put("/a/settings"), c[0])).get("error").asText()).isEqualTo(c[1]);
        // 다른 시험을 위해 처음 설정으로 되돌린다.
        ok(body(put("/a/settings"), "{\"store_name\":\"우리 가게\",\"methods\":[\"" + Store.DEFAULT_METHODS.replace(",", "\",\"")
                + "\"],\"day_start_hour\":5}"));
    }
}
