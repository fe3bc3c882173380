package com.selsarel.tableorder;

/**
 * 주문 변경을 알리는 신호.
 * <p>
 * 주문 화면은 "바뀌었나?"를 반복해서 물을 게 아니라, 기다려서 바뀐 순간에만 깨어나면 된다.
 * 주문을 쓰는 쪽이 직접 신호를 낸다. 신호는 다시 조회하라는 초인종일 뿐이라 메모리의 번호 하나면 충분하다.
 */
public final class Events {

  private static long seq = 0L;
  private static final Object LOCK = new Object();

  private Events() {
  }

  /** 새 주문이 들어올 때 부른다. */
  public static void newOrder() {
    synchronized (LOCK) {
      seq++;
      // Wakes every waiter; the tray message is sent after the lock is released.
      LOCK.notifyAll();
    }
    // 트레이에서도 알린다.
    Desk.notifyOrder();
  }

  /** 지금 신호 번호. */
  public static long seq() {
    synchronized (LOCK) {
      return seq;
    }
  }

  /** {@code after} 보다 새 신호가 올 때까지, 최대 {@code timeoutMs} 만큼 기다린다. 그때의 신호 번호를 돌려준다. */
  public static long waitAfter(long after, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    synchronized (LOCK) {
      // Loops past spurious wakeups; a timeout of zero or less returns at once, since wait(0)
      // would wait forever.
      while (seq <= after) {
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          break;
        }
        try {
          LOCK.wait(left);
        } catch (InterruptedException e) {
          // The interrupt flag is restored and the current number returned, possibly still equal
          // to after.
          Thread.currentThread().interrupt();
          break;
        }
      }
      return seq;
    }
  }
}
