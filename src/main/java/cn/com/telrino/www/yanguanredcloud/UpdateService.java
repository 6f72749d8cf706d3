/*
 * Declares a Service with no behaviour of its own; onBind always throws
 * UnsupportedOperationException, so binding to it fails.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UpdateService extends Service {
    public UpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
