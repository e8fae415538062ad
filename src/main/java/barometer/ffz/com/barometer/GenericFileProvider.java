/*
 * An empty FileProvider subclass; all behaviour comes from FileProvider.
 */
package barometer.ffz.com.barometer;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
