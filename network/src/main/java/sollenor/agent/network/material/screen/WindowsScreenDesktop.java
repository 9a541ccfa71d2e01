/*
 * Checks that the current Windows process can capture a real user desktop before a screenshot is
 * taken. requireUnlockedSession first resolves the process's session ID and rejects session 0 and
 * any session whose connect state is not active. It then opens the input desktop with read access
 * and requires that desktop's name to be "Default". Every failed check is reported as an
 * IllegalStateException. Api binds the three user32 calls this needs through JNA.
 */
package sollenor.agent.network.material.screen;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Wtsapi32;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Windows 用户会话和输入桌面门禁，避免从服务会话截取锁定画面。
 */
final class WindowsScreenDesktop {

    interface Api extends StdCallLibrary {

        /**
         * The user32 binding is created when Api is first initialized, which is on the first call
         * through USER.
         */
        Api USER = Native.load("user32", Api.class);

        Pointer OpenInputDesktop(int flags, boolean inherit, int desiredAccess);

        boolean GetUserObjectInformationW(
                Pointer desktop, int infoIndex, char[] info, int infoLength, IntByReference lengthNeeded);

        boolean CloseDesktop(Pointer desktop);
    }

    /**
     * Not instantiable; the class exposes only the static check.
     */
    private WindowsScreenDesktop() {
    }

    static void requireUnlockedSession() {
        var current = new IntByReference();
        Kernel32 kernel32 = Kernel32.INSTANCE;
        if (!kernel32.ProcessIdToSessionId(kernel32.GetCurrentProcessId(), current)
                || current.getValue() == 0 || !isSessionActive(current.getValue())) {
            throw new IllegalStateException("截图需要 Windows 后端在已登录且仍连接的交互桌面会话中运行。");
        }
        // 1 = DESKTOP_READOBJECTS
        Pointer desktop = Api.USER.OpenInputDesktop(0, false, 1);
        if (desktop == null) {
            throw unavailable();
        }
        try {
            // The buffer holds 128 wide characters, but its size is passed in bytes (length times
            // WCHAR_SIZE); Native.toString reads up to the first NUL.
            var name = new char[128];
            // 2 = UOI_NAME
            if (!Api.USER.GetUserObjectInformationW(desktop, 2, name, name.length * Native.WCHAR_SIZE, new IntByReference())
                    || !"Default".equalsIgnoreCase(Native.toString(name))) {
                throw unavailable();
            }
        } finally {
            // The desktop handle is closed in every case, including when the name check throws.
            Api.USER.CloseDesktop(desktop);
        }
    }

    private static boolean isSessionActive(int sessionId) {
        Wtsapi32 server = Wtsapi32.INSTANCE;
        var buffer = new PointerByReference();
        var length = new IntByReference();
        // 8 = WTSConnectState
        if (!server.WTSQuerySessionInformation(Wtsapi32.WTS_CURRENT_SERVER_HANDLE, sessionId,
                8, buffer, length)) {
            return false;
        }
        Pointer state = buffer.getValue();
        try {
            // 0 = WTSActive
            return state != null && length.getValue() >= Integer.BYTES
                    && state.getInt(0L) == 0;
        } finally {
            if (state != null) {
                // The buffer that WTSQuerySessionInformation allocated is freed on every path
                // where one was returned.
                server.WTSFreeMemory(state);
            }
        }
    }

    /**
     * This returns the exception instead of throwing it, so callers write `throw unavailable()`
     * and the compiler sees that the branch ends.
     */
    private static IllegalStateException unavailable() {
        return new IllegalStateException("Windows 桌面已锁定或当前没有可捕获的输入桌面。");
    }
}
