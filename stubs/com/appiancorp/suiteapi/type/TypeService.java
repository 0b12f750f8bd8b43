// Stand-in for Appian's plug-in SDK: the type service, which the host hands in.
package com.appiancorp.suiteapi.type;

public interface TypeService {}
