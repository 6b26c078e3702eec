package stubhost;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

// Stand-in for a device's camera (android.hardware.Camera): Robolectric's own camera shadow, but
// with a back and a front camera, preview and picture sizes up to 1920x1080, an autofocus that
// finishes at once, and a JPEG of a plain generated image in the set picture size for takePicture.
// As on many devices, only the back camera (0) has a flash: the front one (1) has no flash modes
// and, like a device's camera, refuses parameters that set one.
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    @RealObject
    private Camera camera;

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        parameters.set("preview-size-values", "320x240,640x480,1280x720,1920x1080");
        parameters.set("picture-size-values", "640x480,1280x720,1920x1080");
        if (getLastOpenedCameraId() == 1) {
            parameters.remove("flash-mode-values");
            parameters.remove("flash-mode");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        if (parameters.getFlashMode() != null && parameters.getSupportedFlashModes() == null) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        invokeAutoFocusCallback(true, camera);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        if (jpeg == null) return;
        Camera.Size size = getParameters().getPictureSize();
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF5B8DB8);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        jpeg.onPictureTaken(stream.toByteArray(), camera);
    }
}
