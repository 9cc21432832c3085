package com.zalrerix.android.runtime;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.WindowManager;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class GameRuntime {
  private static Application gameApplication;

  public static void install(Context context) throws Exception {
    System.loadLibrary("helperjni");
    exempt();

    Context target = context.createPackageContext(
        RuntimeInstaller.GAME,
        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
    ApplicationInfo info = target.getApplicationInfo();
    List<String> paths = new ArrayList<>();
    paths.add(info.sourceDir);
    if (info.splitSourceDirs != null) {
      Collections.addAll(paths, info.splitSourceDirs);
    }

    ClassLoader loader = new PathClassLoader(
        String.join(File.pathSeparator, paths), info.nativeLibraryDir, context.getClassLoader()) {
      @Override
      protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        synchronized (this) {
          Class<?> loaded = findLoadedClass(className);
          boolean shared =
              className.startsWith("java.") ||
              className.startsWith("javax.") ||
              className.startsWith("android.") ||
              className.startsWith("dalvik.") ||
              className.startsWith("sun.") ||
              className.startsWith("org.w3c.") ||
              className.startsWith("org.xml.") ||
              className.startsWith("com.zalrerix.");
          if (loaded == null && !shared) {
            try {
              loaded = findClass(className);
            } catch (ClassNotFoundException ignored) {
            }
          }
          if (loaded == null) {
            loaded = super.loadClass(className, false);
          }
          if (resolve) {
            resolveClass(loaded);
          }
          return loaded;
        }
      }

      @Override
      public String findLibrary(String name) {
        File staged;
        if (name.equals("main") || name.equals("nextbep") || name.equals("helperjni")) {
          staged = new File(context.getApplicationInfo().nativeLibraryDir, "lib" + name + ".so");
        } else if (name.equals("il2cpp")) {
          staged = new File(context.getDir("native-runtime", Context.MODE_PRIVATE), "game/libil2cpp.so");
        } else {
          staged = new File(info.nativeLibraryDir, "lib" + name + ".so");
        }
        if (staged.isFile()) {
          return staged.getAbsolutePath();
        }
        return super.findLibrary(name);
      }
    };

    Context loaderContext = new ContextWrapper(target) {
      @Override
      public ClassLoader getClassLoader() {
        return loader;
      }
    };
    String applicationName = info.className;
    if (applicationName == null) {
      gameApplication = new GameApplication((Application) context);
      ((GameApplication) gameApplication).bind(new GameContext(loaderContext, context));
    } else {
      gameApplication = (Application) loader.loadClass(applicationName)
          .getDeclaredConstructor()
          .newInstance();
      Method attach = Application.class.getDeclaredMethod("attach", Context.class);
      attach.setAccessible(true);
      attach.invoke(gameApplication, new GameContext(loaderContext, context));
    }
    gameApplication.onCreate();
    gameApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
      @Override public void onActivityStarted(Activity activity) {}
      @Override public void onActivityResumed(Activity activity) {
        if (activity.getIntent() != null &&
            activity.getIntent().hasExtra(RuntimeConfig.EXTRA)) {
          BattleTimerOverlay.reload();
        }
      }
      @Override public void onActivityPaused(Activity activity) {}
      @Override public void onActivityStopped(Activity activity) {}
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
      @Override public void onActivityDestroyed(Activity activity) {}
    });

    Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
    Object thread = activityThreadClass.getDeclaredMethod("currentActivityThread").invoke(null);
    Field instrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
    instrumentationField.setAccessible(true);
    Instrumentation delegate = (Instrumentation) instrumentationField.get(thread);
    instrumentationField.set(thread, new Instrumentation() {
      private final Map<Activity, Intent> pending =
          new WeakHashMap<>();

      @Override
      public Activity newActivity(ClassLoader classLoader, String className, Intent intent)
          throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if (!className.equals(GameHostActivity.class.getName())) {
          return delegate.newActivity(classLoader, className, intent);
        }
        intent.setExtrasClassLoader(RuntimeConfig.class.getClassLoader());
        String game = context.getPackageManager()
            .getLaunchIntentForPackage(RuntimeInstaller.GAME)
            .getComponent()
            .getClassName();
        Activity activity = delegate.newActivity(loader, game, intent);
        pending.put(activity, intent);
        return activity;
      }

      @Override
      public void callActivityOnCreate(Activity activity, Bundle state) {
        if (pending.remove(activity) != null) {
          try {
            Context host = activity.getBaseContext();
            Field base = ContextWrapper.class.getDeclaredField("mBase");
            base.setAccessible(true);
            base.set(activity, new GameContext(loaderContext, host));

            Field application = Activity.class.getDeclaredField("mApplication");
            application.setAccessible(true);
            application.set(activity, gameApplication);

            // Drops the cached resources so they are rebuilt from the game context.
            Field themeResources = ContextThemeWrapper.class.getDeclaredField("mResources");
            themeResources.setAccessible(true);
            themeResources.set(activity, null);

            ActivityInfo activityInfo = context.getPackageManager()
                .getActivityInfo(
                    new ComponentName(RuntimeInstaller.GAME, activity.getClass().getName()),
                    0);
            Resources.Theme theme = activity.getResources().newTheme();
            int themeId = activityInfo.getThemeResource();
            theme.applyStyle(
                themeId == 0 ? android.R.style.Theme_Black_NoTitleBar : themeId, true);
            activity.setTheme(theme);
            activity.setRequestedOrientation(activityInfo.screenOrientation);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          } catch (Exception e) {
            throw new IllegalStateException("无法准备游戏环境", e);
          }
        }
        delegate.callActivityOnCreate(activity, state);
        if (activity.getIntent().hasExtra(RuntimeConfig.EXTRA)) {
          BattleTimerOverlay.attach(activity);
        }
      }

      @Override
      public boolean onException(Object activity, Throwable throwable) {
        return delegate.onException(activity, throwable);
      }
    });
  }

  private static native void exempt();

  private static final class GameContext extends ContextWrapper {
    private final Context host;
    private final ApplicationInfo info;

    GameContext(Context target, Context host) {
      super(target);
      this.host = host;
      info = new ApplicationInfo(target.getApplicationInfo());
      info.dataDir = host.getApplicationInfo().dataDir;
      info.nativeLibraryDir = "";
      info.uid = host.getApplicationInfo().uid;
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
      return info;
    }

    @Override
    public String getOpPackageName() {
      return host.getOpPackageName();
    }

    @Override
    public Object getSystemService(String name) {
      return host.getSystemService(name);
    }

    @Override
    public Context getApplicationContext() {
      return gameApplication;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
      return host.getSharedPreferences("game-" + name, mode);
    }

    @Override
    public File getFilesDir() {
      return host.getFilesDir();
    }

    @Override
    public File getNoBackupFilesDir() {
      return host.getNoBackupFilesDir();
    }

    @Override
    public File getCacheDir() {
      return host.getCacheDir();
    }

    @Override
    public File getCodeCacheDir() {
      return host.getCodeCacheDir();
    }

    @Override
    public File getExternalFilesDir(String type) {
      return host.getExternalFilesDir(type);
    }

    @Override
    public File getExternalCacheDir() {
      return host.getExternalCacheDir();
    }

    @Override
    public Display getDisplay() {
      return host.getDisplay();
    }
  }

  private static final class GameApplication extends Application {
    private final Application owner;

    GameApplication(Application owner) {
      this.owner = owner;
    }

    void bind(Context base) {
      attachBaseContext(base);
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
      // The game's activities report to this application, the host's own to the owner.
      super.registerActivityLifecycleCallbacks(callback);
      owner.registerActivityLifecycleCallbacks(callback);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
      super.unregisterActivityLifecycleCallbacks(callback);
      owner.unregisterActivityLifecycleCallbacks(callback);
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
      owner.registerComponentCallbacks(callback);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
      owner.unregisterComponentCallbacks(callback);
    }
  }
}
