/*
 * Decodes an image stream into SWT ImageData and records an MD5 digest of the bytes read, so
 * images can be compared by content. load returns null rather than throwing for undecodable input,
 * and also for SVG data while the SVG-as-text option is on. isOpaque tells whether any pixel may
 * be see-through.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.jetbrains.annotations.Nullable;

public final class LoadedImage {

  private static final BooleanProp svgAsTextOption = new SvgAsTextOption();
  private static final Logger log = LoggerFactory.getLogger("sc.imagedata");

  public static @Nullable LoadedImage load(InputStream stream) {
    try {
      // The digest covers only the bytes the decoder pulls through this stream.
      MessageDigest digest = MessageDigest.getInstance("MD5");
      DigestInputStream digestStream = new DigestInputStream(stream, digest);
      ImageData data = new ImageData(digestStream);
      // SVG images are skipped when the option is enabled
      if (svgAsTextOption.getValue() && data.type == SWT.IMAGE_SVG) {
        return null;
      }
      byte[] dataDigest = digest.digest();
      return new LoadedImage(data, dataDigest);
    } catch (NoSuchAlgorithmException e) {
      throw new BootstrapException(e);
    } catch (SWTException e) {
      if (e.code != SWT.ERROR_UNSUPPORTED_FORMAT) {
        log.warn(e.getMessage());
      }
      // ignore errors while loading images
      return null;
    }
  }

  private final ImageData data;
  private final byte[] digest;

  private LoadedImage(ImageData data, byte[] digest) {
    this.data = data;
    this.digest = digest;
  }

  /**
   * Equality and hash use only the digest, so two loads of identical bytes are equal.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LoadedImage that = (LoadedImage) o;
    return Arrays.equals(digest, that.digest);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(digest);
  }

  public Image createImage(Device device) {
    return new Image(device, data);
  }

  public int getWidth() {
    return data.width;
  }

  public int getHeight() {
    return data.height;
  }

  /**
   * Checks flags first: mask or transparent-pixel transparency means not opaque, a global alpha is
   * opaque only at 255, and no transparency means opaque. Only then is every pixel's alpha
   * scanned.
   */
  public boolean isOpaque() {
    int transparencyType = data.getTransparencyType();
    // mask and pixel transparency are treated as not opaque
    if (transparencyType == SWT.TRANSPARENCY_MASK) {
      return false;
    } else if (transparencyType == SWT.TRANSPARENCY_PIXEL) {
      return false;
    } else if (data.alpha != -1) {
      // global alpha value
      return data.alpha == 0xFF;
    } else if (transparencyType == SWT.TRANSPARENCY_NONE) {
      return true;
    } else {
      for (int y = 0; y < data.height; ++y) {
        for (int x = 0; x < data.width; ++x) {
          if (data.getAlpha(x, y) < 0xFF) {
            return false;
          }
        }
      }
      return true;
    }
  }
}
