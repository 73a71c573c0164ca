/*
 * Reports a fixed "release" build type to the base target-instance class.
 */
package teldator.lawtons;

import com.zalnolin.pharmkit.bll.BaseTargetInstance;

public class TargetInstance extends BaseTargetInstance
{
	@Override
	public String getBuildType()
	{
		return "release";
	}
	
}
