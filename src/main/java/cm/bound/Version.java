package cm.bound;

import cm.utils.L10N;

// 版本及版权类
public class Version {
    /**
     * All three values are read once, when the class is first initialized, and the getters return
     * those cached strings.
     */
    private static final L10N L10N = new L10N(Version.class.getName());
    // 主版本号
    private static final String MAJOR = L10N.getString("major");
    // 次版本号
    private static final String MINOR = L10N.getString("minor");
    // 版权
    private static final String COPYRIGHT = L10N.getString("copyright");

    // 获得格式化的版本号 x.y
    public static String getVersion() {
        return new StringBuffer().append(MAJOR).append(".").append(MINOR)
                .toString();
    }

    // 获得主版本号
    public static String getMajorVersion() {
        return MAJOR;
    }

    // 获得次版本号
    public static String getMinorVersion() {
        return MINOR;
    }

    // 获得版权
    public static String getCopyright() {
        return COPYRIGHT;
    }
}
