package com.selsarel.tableorder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.swing.JOptionPane;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * 테이블오더 진입점. 동시 실행은 1개(파일 잠금).
 * 데이터: %LOCALAPPDATA%\TableOrderData.
 */
@SpringBootApplication
public class TableOrderApp {

    public static final int HTTP_PORT = 47810;
    public static final int UDP_PORT = 47811;

    private static FileChannel lockChannel;
    private static FileLock lock;

    public static void main(String[] args) throws IOException {
        // Java2D 하드웨어 가속(D3D/DirectDraw) 끔
        System.setProperty("sun.java2d.d3d", "false");
        System.setProperty("sun.java2d.noddraw", "true");

        Path data = dataDir();
        Files.createDirectories(data);
        // The channel and lock sit in static fields so they stay held for the whole process. The
        // OS frees them when the JVM exits.
        lockChannel = FileChannel.open(
                data.resolve("app.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            // tryLock gives null when another process holds the lock. The exception means this JVM
            // already holds it. Both count as "already running".
            lock = lockChannel.tryLock();
        } catch (OverlappingFileLockException e) {
            lock = null;
        }
        if (lock == null) { // 이미 실행 중
            if (portInUse(HTTP_PORT)) Desk.openWindow(); // 이미 떠 있으면 창만
            else alreadyStarting(); // 시작 중일 수 있다(포트가 열리면 창 띄움)
            return;
        }
        // We own the lock but the port still answers, so some other program has it.
        if (portInUse(HTTP_PORT)) { // 다른 프로그램이 포트를 쓰는 경우
            JOptionPane.showMessageDialog(null,
                    "포트 " + HTTP_PORT + " 을(를) 다른 프로그램이 쓰고 있어서 테이블오더를 시작할 수 없어요.",
                    "테이블오더", JOptionPane.ERROR_MESSAGE);
            return;
        }

        System.setProperty("tableorder.data", data.toString());
        // Backslashes become '/' for the JDBC URL. busy_timeout=5000 makes SQLite wait up to 5 s
        // on a locked database. These are set before Spring starts so they take effect.
        System.setProperty("spring.datasource.url", "jdbc:sqlite:"
                + data.resolve("tableorder.db").toString().replace('\\', '/')
                + "?journal_mode=WAL&busy_timeout=5000");
        System.setProperty("logging.file.name", data.resolve("tableorder.log").toString());

        // Spring Boot defaults to headless, which would break JOptionPane and the desktop window.
        new SpringApplicationBuilder(TableOrderApp.class)
                .headless(false)
                .run(args);
    }

    /** 데이터 폴더 — 환경 변수 TABLEORDER_DATA 로 덮어쓸 수 있다. */
    public static Path dataDir() {
        String override = System.getenv("TABLEORDER_DATA");
        // A blank value is ignored. Without LOCALAPPDATA the data goes to ~/.tableorder.
        if (override != null && !override.isBlank()) return Path.of(override);
        String local = System.getenv("LOCALAPPDATA");
        return (local != null) ? Path.of(local, "TableOrderData") : Path.of(System.getProperty("user.home"), ".tableorder");
    }

    // 두 번째 실행 처리: 먼저 뜬 인스턴스가 시작 중이면 포트가 열릴 때까지(최대 약 20초)
    // 기다렸다가 창을 띄우고, 끝내 열리지 않으면 조용히 끝낸다.
    private static void alreadyStarting() {
        // 40 polls × 500 ms ≈ 20 s. After the port opens there is a further 4 s wait before the
        // window opens.
        for (int i = 0; i < 40; i++) {
            if (portInUse(HTTP_PORT)) {
                try { Thread.sleep(4_000); } catch (InterruptedException e) { return; }
                Desk.openWindow();
                return;
            }
            try { Thread.sleep(500); } catch (InterruptedException e) { return; }
        }
    }

    /** 로컬 포트에 접속이 되면 사용 중으로 본다. */
    static boolean portInUse(int port) {
        try (Socket s = new Socket()) {
            // A refused connection or no answer within 300 ms means free.
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
