// Stand-in for Appian's plug-in SDK: the Secure Credentials Store, which the host hands in.
package com.appiancorp.suiteapi.security.external;

import com.appiancorp.exceptions.ObjectNotFoundException;

import java.util.Map;

public interface SecureCredentialsStore {
  /**
   * @param externalSystemKey the key of the external system entry
   * @return the entry's fields, by field key
   * @throws ObjectNotFoundException when the store has no entry for externalSystemKey
   */
  Map<String, String> getSystemSecuredValues(String externalSystemKey) throws ObjectNotFoundException;
}
