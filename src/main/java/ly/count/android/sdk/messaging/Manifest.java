/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package ly.count.android.sdk.messaging;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.alrerix.supercharged.permission.C2D_MESSAGE";
    }
}
