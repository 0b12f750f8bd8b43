// Stand-in for Appian: a Secure Credentials Store over properties whose names are
// <external system key>.<field key>, split at the first dot.
package host;

import com.appiancorp.exceptions.ObjectNotFoundException;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertiesSecureCredentialsStore implements SecureCredentialsStore {
  private static final Logger LOG = Logger.getLogger(PropertiesSecureCredentialsStore.class);

  private final Properties entries;

  /**
   * @param entries the store's entries, read on every lookup
   */
  public PropertiesSecureCredentialsStore(Properties entries) {
    this.entries = entries;
  }

  /**
   * Collects the fields of one external system.
   *
   * @param externalSystemKey the key of the external system entry
   * @return the entry's fields, by field key
   * @throws ObjectNotFoundException when no property names externalSystemKey
   */
  @Override
  public Map<String, String> getSystemSecuredValues(String externalSystemKey) throws ObjectNotFoundException {
    Map<String, String> values = new HashMap<>();
    for (String name : entries.stringPropertyNames()) {
      int dot = name.indexOf('.');
      if (dot > 0 && name.substring(0, dot).equals(externalSystemKey)) {
        values.put(name.substring(dot + 1), entries.getProperty(name));
      }
    }
    if (values.isEmpty()) {
      String message = "No credentials entry for external system key '" + externalSystemKey + "'";
      LOG.debug(message);
      throw new ObjectNotFoundException(message);
    }
    return values;
  }
}
