/*
 * Puts an icon in the notification area, shows a small always-on-top panel beside it, and opens,
 * focuses or closes the admin page that is served on the local HTTP port. When Spring reports the
 * app ready, `ready` installs the tray and then opens the admin window unless the
 * `tableorder.nowindow` system property is true. A double-click on the tray goes to `openWindow`;
 * a right-click goes to `showPanel` on the Swing event thread. `openWindow` first asks
 * `focusExisting` through PowerShell and only launches a browser app window when nothing was
 * found. The static fields `tray`, `panel`, `panelButtons` and `self` let static entry points such
 * as `quit`, `notifyOrder` and `panelInfo` work without the instance.
 */
package com.selsarel.tableorder;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 데스크톱 쪽 — 알림 영역(트레이) 아이콘과 패널, 관리 화면 창을 다룬다.
 * <p>
 * 관리 화면은 Chrome/Edge 의 {@code --app} 모드 창으로 띄우고, 없으면 기본 브라우저로 연다.
 */
@Component
public class Desk {

  private static final Logger log = LoggerFactory.getLogger(Desk.class);

  /**
   * Loopback address, so the admin page opens on this PC; `openWindow` uses it for both the app
   * window and the default-browser fallback.
   */
  private static final String URL = "http://127.0.0.1:" + TableOrderApp.HTTP_PORT + "/";

  /**
   * Stays null when the tray is unsupported or could not be built, which is why `quit` and
   * `notifyOrder` check it before use.
   */
  private static TrayIcon tray;

  private final Store store;
  private final ConfigurableApplicationContext ctx;

  public Desk(Store store, ConfigurableApplicationContext ctx) {
    this.store = store;
    this.ctx = ctx;
    // Publishes the Spring-created instance so that static code can reach it.
    self = this;
  }

  /** 지금 떠 있는 인스턴스. */
  static Desk self;

  @EventListener(ApplicationReadyEvent.class)
  @Order(10)
  public void ready() {
    installTray();
    // `Boolean.getBoolean` reads a system property, so starting with `-Dtableorder.nowindow=true`
    // keeps only the tray.
    if (!Boolean.getBoolean("tableorder.nowindow")) {
      openWindow();
    }
  }

  /** 알림 영역 아이콘을 단다. 더블클릭은 관리 화면, 오른쪽 클릭은 트레이 패널. */
  private void installTray() {
    // Without tray support the method returns quietly, and no panel can be opened from a click.
    if (!SystemTray.isSupported()) {
      return;
    }
    try {
      try {
        // Native look and feel for the panel; if it fails, Swing keeps its default look.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception ignored) {
      }
      // If the resource is missing, `ImageIO.read` gets a null stream and throws; the outer catch
      // logs it and leaves `tray` null.
      Image img = ImageIO.read(Desk.class.getResourceAsStream("/static/icon.png"));
      tray = new TrayIcon(img, "테이블오더 - 주문 받는 중");
      tray.setImageAutoSize(true);
      // The tray's action event is used for double-click and opens or focuses the admin window.
      tray.addActionListener(e -> {
        log.info("트레이: 더블클릭 → 관리 화면");
        openWindow();
      });
      tray.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseReleased(MouseEvent e) {
          log.info("트레이 마우스: 버튼 {} ({}, {})", e.getButton(), e.getXOnScreen(), e.getYOnScreen());
          // Some platforms set `isPopupTrigger` only on press, so the explicit button-3 check on
          // release also catches right-clicks.
          if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
            Point p = e.getLocationOnScreen();
            // The click point is captured now and is used as the anchor so the panel appears just
            // above the icon.
            SwingUtilities.invokeLater(() -> showPanel(p.x, p.y));
          }
        }
      });
      SystemTray.getSystemTray().add(tray);
    } catch (Exception e) {
      log.warn("알림 영역 아이콘을 만들지 못했어요: {}", e.getMessage());
    }
  }

  /**
   * Maps button id to the button of the current panel; `showPanel` clears it, `button` fills it
   * and `panelInfo` reads it.
   */
  private static final Map<String, JButton> panelButtons = new ConcurrentHashMap<>();

  /** 트레이 패널을 (x, y) 위에 띄운다. 좌표가 없으면 작업 영역 오른쪽 아래에. */
  void showPanel(Integer x, Integer y) {
    // Only one panel exists at a time, so an older one is disposed before the new one is built.
    if (panel != null) {
      panel.dispose();
    }
    panelButtons.clear();
    var f = new java.awt.Font("Malgun Gothic", java.awt.Font.PLAIN, 15);
    var fb = f.deriveFont(java.awt.Font.BOLD, 17f);
    var orange = new java.awt.Color(0xFF7A45);
    var red = new java.awt.Color(0xE5484D);

    var d = new JDialog((java.awt.Frame) null, "테이블오더");
    d.setUndecorated(true);
    d.setAlwaysOnTop(true);
    d.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    // Two cards, "main" and "confirm", share one window: quit swaps to the confirmation and cancel
    // swaps back without a new dialog.
    var cards = new java.awt.CardLayout();
    var root = new JPanel(cards);
    root.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0xD0D4DA)));

    var main = box();
    main.add(label("테이블오더 · " + store.setting("store_name", ""), fb));
    main.add(label("폰 연결 PIN " + store.setting("pin", "") + "  ·  "
        + String.join(", ", Discovery.localIps()), f));
    main.add(Box.createVerticalStrut(10));
    // The panel is disposed first so it is gone before the admin window takes the foreground.
    main.add(button("open", "관리 화면 열기", f, orange, () -> { d.dispose(); openWindow(); }));
    main.add(Box.createVerticalStrut(6));
    main.add(button("quit", "프로그램 끝내기", f, null, () -> cards.show(root, "confirm")));
    main.add(Box.createVerticalStrut(6));
    main.add(button("close", "닫기", f, null, d::dispose));

    // 끝내기는 한 번 더 묻는다 — 끝내면 폰에서 주문을 받을 수 없다.
    var confirm = box();
    confirm.add(label("프로그램을 끝낼까요?", fb));
    confirm.add(label("끝내면 폰에서 주문을 받을 수 없어요.", f));
    confirm.add(Box.createVerticalStrut(10));
    // `quit` does its work on its own thread, so this handler returns at once.
    confirm.add(button("quitYes", "끝내기", f, red, () -> { d.dispose(); quit(ctx); }));
    confirm.add(Box.createVerticalStrut(6));
    confirm.add(button("quitNo", "취소", f, null, () -> cards.show(root, "main")));

    root.add(main, "main");
    root.add(confirm, "confirm");

    d.setContentPane(root);
    d.pack();
    // Keeps the packed height but widens the dialog to at least 320 px.
    d.setSize(Math.max(d.getWidth(), 320), d.getHeight());

    // 트레이 아이콘 바로 위에; 좌표가 없으면 작업 영역의 오른쪽 아래에 붙임.
    Rectangle work = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    // Centres the dialog on the click and puts it 12 px above it: a click at (1800, 1050) with a
    // 320×200 dialog gives (1640, 838).
    int px = x == null ? work.x + work.width - d.getWidth() - 12 : x - d.getWidth() / 2;
    int py = y == null ? work.y + work.height - d.getHeight() - 12 : y - d.getHeight() - 12;
    // Clamps the dialog into the work area: with a 1920×1040 area, px 1640 becomes 1920−320 =
    // 1600, and py 838 stays under the 840 limit.
    px = Math.max(work.x, Math.min(px, work.x + work.width - d.getWidth()));
    py = Math.max(work.y, Math.min(py, work.y + work.height - d.getHeight()));
    d.setLocation(px, py);

    // 다른 데를 누르면 닫힌다 (메뉴가 그런 것처럼).
    d.addWindowFocusListener(new java.awt.event.WindowAdapter() {
      @Override
      public void windowLostFocus(java.awt.event.WindowEvent e) {
        log.info("트레이 패널: 다른 곳 클릭 → 닫음");
        d.dispose();
      }
    });
    // Esc also closes the panel while it has focus.
    d.getRootPane().registerKeyboardAction(e -> d.dispose(),
        javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Stored before it is shown, so `panelInfo` and the next `showPanel` can find it.
    panel = d;
    d.setVisible(true);
    // The dialog must first gain focus for the focus-lost listener above to fire later.
    d.toFront();
    d.requestFocus();
    log.info("트레이 패널 열림 ({}, {})", px, py);
  }

  /**
   * Vertical stack with a white background and inner padding, used for both cards.
   */
  private static JPanel box() {
    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    p.setBackground(java.awt.Color.WHITE);
    p.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
    return p;
  }

  private static javax.swing.JLabel label(String text, java.awt.Font f) {
    javax.swing.JLabel l = new javax.swing.JLabel(text);
    l.setFont(f);
    l.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    l.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
    return l;
  }

  /**
   * Each id becomes the component name and the key in `panelButtons`, so a later button with the
   * same id replaces the earlier one.
   */
  private static JButton button(String id, String text, java.awt.Font f, java.awt.Color bg, Runnable action) {
    JButton b = new JButton(text);
    b.setName(id);
    b.setFont(f);
    b.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    b.setFocusPainted(false);
    // Unbounded maximum width lets `BoxLayout` stretch every button to the panel width at a fixed
    // 42 px height.
    b.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 42));
    b.setPreferredSize(new java.awt.Dimension(288, 42));
    // With a colour given, the button is made opaque with white text and no border, so the colour
    // shows under the system look.
    if (bg != null) {
      b.setBackground(bg);
      b.setForeground(java.awt.Color.WHITE);
      b.setOpaque(true);
      b.setBorderPainted(false);
    }
    b.addActionListener(e -> {
      log.info("트레이 패널 버튼: {}", text);
      action.run();
    });
    // panelInfo 에서 버튼 자리를 읽을 수 있게 기록해 둔다.
    panelButtons.put(id, b);
    return b;
  }

  /**
   * 패널이 떠 있으면 배율과 버튼 중심 자리(화면 물리 픽셀), 아니면 열림 여부만.
   */
  static Map<String, Object> panelInfo() {
    // Insertion order keeps the keys as open, scale, buttons.
    Map<String, Object> out = new java.util.LinkedHashMap<>();
    try {
      // Reads Swing state on the event thread and waits for it; because `invokeAndWait` throws if
      // called on that thread, callers must be elsewhere. A failure puts only an error message in
      // the map.
      SwingUtilities.invokeAndWait(() -> {
        // OS 배율: Swing 좌표(DPI 비인식) × 배율 = 물리 픽셀.
        boolean open = panel != null && panel.isShowing();
        out.put("open", open);
        if (open) {
        // Converts to physical pixels: a 288×42 button at (100, 200) with scale 1.5 has its centre
        // at (244, 221), which becomes (366, 332).
        double sc = panel.getGraphicsConfiguration().getDefaultTransform().getScaleX();
        out.put("scale", sc);
        Map<String, Object> bs = new java.util.LinkedHashMap<>();
        panelButtons.forEach((id, b) -> {
          // Buttons on the hidden card, such as `quitYes` while "main" is shown, are left out.
          if (!b.isShowing()) {
            return;
          }
          var p = b.getLocationOnScreen();
          bs.put(id, List.of(
              (int) Math.round((p.x + b.getWidth() / 2.0) * sc),
              (int) Math.round((p.y + b.getHeight() / 2.0) * sc)));
        });
        out.put("buttons", bs);
        }
      });
    } catch (Exception e) {
      out.put("error", e.getMessage());
    }
    return out;
  }

  /** 트레이 패널 — 메뉴가 아니라 아무 데나 눌러도 닫히는 작은 창입니다. */
  private static JDialog panel;

  /**
   * Builds a 1×1 undecorated, always-on-top utility frame at the screen centre and gives it to
   * `show` as the owner. The frame is disposed as soon as `show` returns or throws.
   */
  private static void onTop(java.util.function.Consumer<java.awt.Component> show) {
    SwingUtilities.invokeLater(() -> {
      // 맨 위에 뜨는 1×1 소유 창을 화면 가운데 띄우고, 그 위에 내용을 보여 준다.
      JFrame owner = new JFrame("테이블오더");
      owner.setUndecorated(true);
      owner.setType(java.awt.Window.Type.UTILITY);
      owner.setAlwaysOnTop(true);
      owner.setSize(1, 1);
      owner.setLocationRelativeTo(null);
      owner.setVisible(true);
      owner.toFront();
      try {
        show.accept(owner);
      } finally {
        owner.dispose();
      }
    });
  }

  /**
   * 떠 있는 관리 창을 닫는다.
   * <p>
   * 관리 창은 Chrome/Edge 의 앱 창이라 AWT 창 목록에 잡히지 않는다.
   * 창 이름이 「테이블오더」로 시작하는 Chrome 계열 창을 찾아 {@code WM_CLOSE} 를 보낸다.
   */
  static void closeAdminWindows() {
    // 창 나열은 PowerShell 에서 user32 를 불러 한다.
    String script = """
        Add-Type @'
        using System; using System.Text; using System.Runtime.InteropServices;
        public class TOClose {
          public delegate bool EnumProc(IntPtr h, IntPtr l);
          [DllImport("user32.dll")] public static extern bool EnumWindows(EnumProc p, IntPtr l);
          [DllImport("user32.dll", CharSet=CharSet.Unicode)] public static extern int GetWindowText(IntPtr h, StringBuilder s, int n);
          [DllImport("user32.dll", CharSet=CharSet.Unicode)] public static extern int GetClassName(IntPtr h, StringBuilder s, int n);
          [DllImport("user32.dll")] public static extern bool IsWindowVisible(IntPtr h);
          [DllImport("user32.dll")] public static extern bool PostMessage(IntPtr h, uint m, IntPtr w, IntPtr l);
          public static int Close() {
            int n = 0;
            EnumWindows((h, l) => {
              var t = new StringBuilder(256); var c = new StringBuilder(64);
              GetWindowText(h, t, 256); GetClassName(h, c, 64);
              if (IsWindowVisible(h) && c.ToString() == "Chrome_WidgetWin_1" && t.ToString().StartsWith("테이블오더")) { PostMessage(h, 0x0010, IntPtr.Zero, IntPtr.Zero); n++; }
              return true;
            }, IntPtr.Zero);
            return n;
          }
        }
        '@
        [TOClose]::Close()
        """;
    try {
      // `-EncodedCommand` expects Base64 of UTF-16LE text, so the script's quotes and Korean title
      // pass through without shell quoting.
      String enc = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
      // Output goes to a temp file that is read only after the process has ended or been killed.
      File f = File.createTempFile("tableorder-ps", ".txt");
      Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive",
          "-ExecutionPolicy", "Bypass", "-EncodedCommand", enc)
          .redirectErrorStream(true).redirectOutput(f).start();
      // Closing stdin gives PowerShell end of input instead of an open pipe.
      p.getOutputStream().close();
      // Waits at most 10 s before killing the process; whatever was written by then is read.
      if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroyForcibly();
      // The output is the count of windows that were sent a close message, and it is logged as is.
      String out = new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.Charset.defaultCharset()).trim();
      f.delete();
      log.info("관리 창 닫음: {}", out);
    } catch (Exception e) {
      log.warn("관리 창 닫기 실패: {}", e.getMessage());
    }
  }

  /** 프로그램을 끕니다. 열린 관리 창도 함께 닫습니다. */
  public static void quit(ConfigurableApplicationContext ctx) {
    // Runs on a separate "quit" thread so the caller returns at once and the exit happens off the
    // Swing and request threads.
    Thread t = new Thread(() -> {
      log.info("프로그램을 끝냅니다");
      closeAdminWindows();
      try {
        if (tray != null) {
          SystemTray.getSystemTray().remove(tray);
        }
      } catch (Exception ignored) {
      }
      // 정상 종료가 5초 안에 끝나지 않으면 강제로 내린다.
      Thread killer = new Thread(() -> {
        try { Thread.sleep(5000); } catch (InterruptedException ignored) { }
        Runtime.getRuntime().halt(0);
      }, "quit-timeout");
      killer.setDaemon(true);
      killer.start();
      try { Thread.sleep(300); } catch (InterruptedException ignored) { }
      int code = 0;

      try {
        // Closes the Spring context and returns the exit code, here 0 from the generator; if it
        // throws, `code` stays 0.
        code = SpringApplication.exit(ctx, () -> 0);
      } catch (Exception e) {
        log.warn("종료 중 오류: {}", e.getMessage());
      }
      System.exit(code);
    }, "quit");
    t.start();
  }

  /** 새 주문이 들어왔음을 알립니다. */
  public static void notifyOrder() {
    // Without a tray, the order notice is skipped silently.
    if (tray != null) {
      tray.displayMessage("새 주문", "폰에서 주문이 들어왔어요", TrayIcon.MessageType.INFO);
    }
  }

  /**
   * 이미 떠 있는 관리 창을 맨 앞으로.
   *
   * @return 창을 찾아 올렸으면 true
   */
  static boolean focusExisting() {
    // 창 찾기와 앞으로 가져오기(최소화 복구 + ALT 키 + SetForegroundWindow)를 한 PowerShell 안에서 한다.
    String script = """
        Add-Type @'
        using System; using System.Text; using System.Runtime.InteropServices;
        public class TOWin {
          public delegate bool EnumProc(IntPtr h, IntPtr l);
          [DllImport("user32.dll")] public static extern bool EnumWindows(EnumProc p, IntPtr l);
          [DllImport("user32.dll", CharSet=CharSet.Unicode)] public static extern int GetWindowText(IntPtr h, StringBuilder s, int n);
          [DllImport("user32.dll", CharSet=CharSet.Unicode)] public static extern int GetClassName(IntPtr h, StringBuilder s, int n);
          [DllImport("user32.dll")] public static extern bool IsWindowVisible(IntPtr h);
          [DllImport("user32.dll")] public static extern bool IsIconic(IntPtr h);
          [DllImport("user32.dll")] public static extern bool ShowWindow(IntPtr h, int c);
          [DllImport("user32.dll")] public static extern bool SetForegroundWindow(IntPtr h);
          [DllImport("user32.dll")] public static extern void keybd_event(byte k, byte s, int f, int e);
          public static string Focus() {
            IntPtr found = IntPtr.Zero;
            EnumWindows((h, l) => {
              var t = new StringBuilder(256); var c = new StringBuilder(64);
              GetWindowText(h, t, 256); GetClassName(h, c, 64);
              if (IsWindowVisible(h) && c.ToString() == "Chrome_WidgetWin_1" && t.ToString().StartsWith("테이블오더")) { found = h; return false; }
              return true;
            }, IntPtr.Zero);
            if (found == IntPtr.Zero) return "none";
            if (IsIconic(found)) ShowWindow(found, 9);
            keybd_event(0x12, 0, 0, 0); keybd_event(0x12, 0, 2, 0);
            SetForegroundWindow(found);
            return "found";
          }
        }
        '@
        [TOWin]::Focus()
        """;
    try {
      String enc = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
      File f = File.createTempFile("tableorder-ps", ".txt");
      Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive",
          "-ExecutionPolicy", "Bypass", "-EncodedCommand", enc)
          .redirectErrorStream(true).redirectOutput(f).start();
      p.getOutputStream().close();
      // Waits up to 15 s; a killed or failed script gives output without "found", so the method
      // returns false.
      if (!p.waitFor(15, TimeUnit.SECONDS)) p.destroyForcibly();
      String out = new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.Charset.defaultCharset());
      f.delete();
      // The script prints "found" or "none", so only a located and raised window counts as true.
      return out.contains("found");
    } catch (Exception e) {
      log.warn("열린 창 찾기 실패: {}", e.getMessage());
      return false;
    }
  }

  /**
   * 관리 화면을 엽니다 — Edge/Chrome 의 앱 창으로.
   * <p>
   * 이미 열린 창이 있으면 새로 띄우지 않고 그 창을 앞으로 가져온다({@link #focusExisting}).
   */
  public static void openWindow() {
    // Raising an existing window first keeps a second admin window from being opened.
    if (focusExisting()) {
      log.info("관리 창이 이미 열려 있어 앞으로 가져옴");
      return;
    }
    // 관리 창 전용 프로필 폴더.
    String data = TableOrderApp.dataDir().resolve("window").toString();
    // Candidates are tried in order and the first launch that starts ends the method. An unset
    // variable turns into a path starting with "null", which `isFile` rejects.
    for (String exe : List.of(
        // Edge
        System.getenv("ProgramFiles(x86)") + "\\Microsoft\\Edge\\Application\\msedge.exe",
        System.getenv("ProgramFiles") + "\\Microsoft\\Edge\\Application\\msedge.exe",
        // Chrome
        System.getenv("ProgramFiles") + "\\Google\\Chrome\\Application\\chrome.exe",
        System.getenv("LOCALAPPDATA") + "\\Google\\Chrome\\Application\\chrome.exe")) {
      if (exe == null || !new File(exe).isFile()) {
        continue;
      }
      try {
        // `--app` opens the URL in a window without browser toolbars; if `start` throws, the next
        // candidate is tried.
        new ProcessBuilder(exe, "--app=" + URL, "--user-data-dir=" + data,
                "--no-first-run", "--no-default-browser-check",
                "--window-size=1400,900")
            .start();
        return;
      } catch (Exception e) {
        log.warn("창을 열지 못했어요: {}", e.getMessage());
      }
    }
    // Edge/Chrome 을 못 찾으면 기본 브라우저로라도 엽니다.
    try {
      // Last resort when no candidate started; if `Desktop` cannot browse, only a warning is
      // logged.
      Desktop.getDesktop().browse(URI.create(URL));
    } catch (Exception e) {
      log.warn("브라우저를 열지 못했어요: {}", e.getMessage());
    }
  }
}
