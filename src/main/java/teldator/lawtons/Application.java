/*
 * Defines a static log tag and supplies this app's TargetInstance to the base application
 * framework.
 */
package teldator.lawtons;

import com.zalnolin.pharmkit.bll.BaseApplication;
import com.zalnolin.pharmkit.bll.BaseTargetInstance;

public class Application extends BaseApplication
{
	public static String APP_LOG_TAG = "PHARMACY_APP";
	
	@Override
	public void createTargetInstance()
	{
		// The instance is registered through a static setter rather than returned.
		BaseTargetInstance.setTargetInstance(new TargetInstance());
	}
}
