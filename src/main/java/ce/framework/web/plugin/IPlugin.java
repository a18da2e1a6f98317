/*
 * Contract for objects exposed to page JavaScript, receiving a Context and the host activity's
 * pause, resume and destroy events.
 */
package ce.framework.web.plugin;

import android.content.Context;

/**
 * 暴露给js的插件，随Activity的生命周期变化
 */
public interface IPlugin {

	public void setContext(Context context);

	public void onPause(boolean multitasking);

	public void onResume(boolean multitasking);

	public void onDestroy();
}
