-- 테이블오더 DB. 시작할 때마다 돌지만 이미 있는 표는 건드리지 않는다.
-- 금액은 정수 '원', 시각은 'yyyy-MM-dd HH:mm:ss' 문자열.

CREATE TABLE IF NOT EXISTS settings (
    k TEXT PRIMARY KEY,
    v TEXT
);

CREATE TABLE IF NOT EXISTS dining_tables (
    id INTEGER PRIMARY KEY,
    name TEXT NOT NULL,
    sort INTEGER NOT NULL DEFAULT 0,
    active INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS categories (
    id INTEGER PRIMARY KEY,
    name TEXT NOT NULL,
    sort INTEGER NOT NULL DEFAULT 0,
    active INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS menus (
    id INTEGER PRIMARY KEY,
    category_id INTEGER NOT NULL,
    name TEXT NOT NULL,
    price INTEGER NOT NULL,
    descr TEXT NOT NULL DEFAULT '',
    soldout INTEGER NOT NULL DEFAULT 0,
    sort INTEGER NOT NULL DEFAULT 0,
    active INTEGER NOT NULL DEFAULT 1
);

-- 계산서: status 는 open / paid / canceled. biz_date 는 영업일(결제·취소 때 정해진다).
CREATE TABLE IF NOT EXISTS bills (
    id INTEGER PRIMARY KEY,
    table_id INTEGER NOT NULL,
    table_name TEXT NOT NULL,
    status TEXT NOT NULL DEFAULT 'open',
    opened_at TEXT NOT NULL,
    paid_at TEXT,
    biz_date TEXT,
    subtotal INTEGER NOT NULL DEFAULT 0,
    discount INTEGER NOT NULL DEFAULT 0,
    total INTEGER NOT NULL DEFAULT 0,
    method TEXT,
    received INTEGER,
    memo TEXT NOT NULL DEFAULT '',
    approval TEXT NOT NULL DEFAULT '',
    cash_receipt INTEGER NOT NULL DEFAULT 0
);

-- 주문 한 번(폰이나 카운터에서 한 번 보낸 것). acked 는 주방이 확인했는지.
CREATE TABLE IF NOT EXISTS batches (
    id INTEGER PRIMARY KEY,
    bill_id INTEGER NOT NULL,
    created_at TEXT NOT NULL,
    device TEXT NOT NULL DEFAULT '',
    acked INTEGER NOT NULL DEFAULT 0
);

-- 주문 항목. 이름과 가격은 주문할 때의 메뉴에서 옮겨 적는다. 취소는 canceled = 1.
CREATE TABLE IF NOT EXISTS items (
    id INTEGER PRIMARY KEY,
    bill_id INTEGER NOT NULL,
    batch_id INTEGER NOT NULL,
    menu_id INTEGER NOT NULL,
    name TEXT NOT NULL,
    price INTEGER NOT NULL,
    qty INTEGER NOT NULL,
    memo TEXT NOT NULL DEFAULT '',
    canceled INTEGER NOT NULL DEFAULT 0
);
