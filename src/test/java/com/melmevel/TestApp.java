package com.melmevel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The tests' application: the real EumakhApplication, started after the app's static singletons
 * are rebound to this test's application. One JVM runs every test, and those singletons would
 * otherwise keep the previous test's context, preferences and screens.
 */
public class TestApp extends EumakhApplication {

    @Override
    public void onCreate() {
        context = this;
        set(EumakhApplication.class, "sharedPreferences", null);
        for (String name : new String[] { "utils.UserAccount", "data.SectionDataHelper", "utils.FeedsUtils",
                "utils.ImageUtils", "utils.TrackerUtils", "activity.CategoryActivity", "fragments.CategoryFlipFragment",
                "fragments.ChatThreadsListFragment", "fragments.FavoriteFragment", "fragments.SectionChooserFragment",
                "fragments.ShareByContactFragment", "fragments.InviteFriendToAppFragment" }) {
            set(cls(name), "instance", null);
        }
        set(cls("data.SectionDataHelper"), "selectedSections", null);
        set(cls("data.SectionDataHelper"), "unselectedSections", null);
        set(cls("utils.FeedsUtils"), "SPONSOR_NEWS_GAP_SIZE", 3);
        set(cls("utils.ReviewModuleUtils"), "reviewState", 0);
        set(cls("utils.ABTestUtils"), "context", this);
        set(cls("utils.ABTestUtils"), "abTestPrefs", getSharedPreferences(getString(R.string.preference_file_name), MODE_PRIVATE));
        set(cls("utils.ShareFriendsUtils"), "context", this);
        set(cls("utils.ShareFriendsUtils"), "shareFriendsPrefs", getSharedPreferences(getString(R.string.preference_file_name), MODE_PRIVATE));
        set(cls("utils.SettingsUtils"), "instance", create(cls("utils.SettingsUtils"), this));
        for (String name : new String[] { "utils.UsageStatsUtils", "utils.TooltipUtils", "utils.AchievementUtils" }) {
            set(cls(name), "instance", create(cls(name)));
        }
        clearShareTargets();
        try {
            Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        set(cls("utils.FeedButtonUtils"), "instance", create(cls("utils.FeedButtonUtils"), this));
    }

    /**
     * ShareUtils lists the share targets once; after a test installs apps, this lists them again.
     */
    public static void clearShareTargets() {
        Class<?> share = cls("utils.ShareUtils");
        ((List<?>) get(share, "prioritizedResInfo")).clear();
        ((List<?>) get(share, "emailResInfo")).clear();
        try {
            for (String method : new String[] { "updatePrioritizedResInfo", "updateEmailResInfo" }) {
                java.lang.reflect.Method m = share.getDeclaredMethod(method);
                m.setAccessible(true);
                m.invoke(null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Class<?> cls(String name) {
        try {
            return Class.forName("com.melmevel." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object create(Class<?> type, Object... args) {
        try {
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                if (constructor.getParameterTypes().length == args.length) {
                    constructor.setAccessible(true);
                    return constructor.newInstance(args);
                }
            }
            throw new IllegalStateException("no constructor for " + type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
