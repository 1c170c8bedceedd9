/*
 * Shows a live front-camera preview and, when the capture button is pressed, writes a JPEG
 * snapshot to the app cache and reports it through CameraListener. onViewCreated wires the button
 * and starts the camera at once if CAMERA permission is already held. Otherwise it asks for the
 * permission, and the result callback starts the camera only on a grant. iniciarCamera binds
 * preview and capture to the view lifecycle asynchronously and sets mImageCapture only after the
 * bind succeeds. capturar reads that field, so before binding, after a failure or after a denial
 * the listener gets an error instead of a photo.
 */
package br.com.renlavio.ponto.Camera2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.com.renlavio.ponto.R;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

/**
 * Foto da batida: prévia da câmera frontal e, no botão, a foto gravada em arquivo JPEG pelo
 * ImageCapture. Sem câmera vinculada (sem permissão ou sem aparelho) o botão informa o erro.
 */
public class CameraPhotoFragment extends Fragment
{
    /**
     * On a capture, onSave comes first, then either onSucess with the written file or onError with
     * the capture exception's message; with no bound camera only onError is called.
     */
    public interface CameraListener
    {
        void onSucess(File file);

        void onError(String message);

        void onSave();
    }

    private CameraListener mListener;
    private PreviewView mPreviewView;
    /**
     * Null until a bind succeeds and reset to null on any failure; capturar treats null as camera
     * unavailable.
     */
    private ImageCapture mImageCapture;
    /**
     * Registered as a field initializer because AndroidX requires launchers to be registered
     * before the fragment is created; a denied permission leaves the camera unstarted.
     */
    private final ActivityResultLauncher<String> mPermissao = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), concedida -> {
                if (concedida)
                {
                    iniciarCamera();
                }
            });

    public void setListener(CameraListener listener)
    {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_camera_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mPreviewView = view.findViewById(R.id.CameraPhotoFragment_preview);
        view.findViewById(R.id.CameraPhotoFragment_btnCapturar).setOnClickListener(v -> capturar());

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            iniciarCamera();
        }
        else
        {
            mPermissao.launch(Manifest.permission.CAMERA);
        }
    }

    private void iniciarCamera()
    {
        Context context = requireContext();
        try
        {
            ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
            // Runs on the main thread once the provider is ready; if the view has been destroyed
            // by then, getViewLifecycleOwner throws and the catch below leaves mImageCapture null.
            future.addListener(() -> {
                try
                {
                    Preview preview = new Preview.Builder().build();
                    preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
                    // 640x480 at quality 70 keeps the photo small: it is stored in the punch row.
                    ImageCapture imageCapture = new ImageCapture.Builder()
                            .setResolutionSelector(new ResolutionSelector.Builder().setResolutionStrategy(new ResolutionStrategy(
                                    new Size(640, 480), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER)).build())
                            .setJpegQuality(70)
                            .build();
                    // The listener only runs after the future completes, so get does not block
                    // here.
                    ProcessCameraProvider provider = future.get();
                    // The provider is process-wide, so unbindAll also drops use cases bound by
                    // other screens before this preview and capture take the front camera.
                    provider.unbindAll();
                    provider.bindToLifecycle(getViewLifecycleOwner(), CameraSelector.DEFAULT_FRONT_CAMERA, preview, imageCapture);
                    // Assigned last, so capturar never sees a capture that is not bound.
                    mImageCapture = imageCapture;
                }
                catch (Exception e)
                {
                    mImageCapture = null;
                }
            }, ContextCompat.getMainExecutor(context));
        }
        catch (Exception e)
        {
            mImageCapture = null;
        }
    }

    private void capturar()
    {
        // CameraActivity sets the listener 500 ms after it opens.
        if (mListener == null)
        {
            return;
        }
        if (mImageCapture == null)
        {
            mListener.onError(getString(R.string.camera_indisponivel));
            return;
        }

        mListener.onSave();
        // A fixed name, so each capture overwrites the previous file.
        File file = new File(requireContext().getCacheDir(), "foto_batida.jpg");
        mImageCapture.takePicture(new ImageCapture.OutputFileOptions.Builder(file).build(), ContextCompat.getMainExecutor(requireContext()),
                new ImageCapture.OnImageSavedCallback()
                {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults)
                    {
                        mListener.onSucess(file);
                    }

                    @Override
                    public void onError(ImageCaptureException exception)
                    {
                        mListener.onError(exception.getMessage());
                    }
                });
    }
}
