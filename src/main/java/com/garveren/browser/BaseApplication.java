/*
 * Sets Bugly's upgrade-check options first: a 5-second delay, automatic checks, no automatic
 * download on Wi-Fi. Then it initializes Bugly with the application context.
 */
package com.garveren.browser;

import android.app.Application;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Beta.initDelay = 5000;//应用启动设置获取策略的延时时间（毫秒）
        Beta.autoCheckUpgrade = true;//设置自动检查策略升级
        Beta.autoDownloadOnWifi = false;//设置wifi下自动下载
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }
}
