package components.core.device.definition;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Capabilities section of a model definition; no setting of it is read yet, so its content is skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceCapabilities {
}
