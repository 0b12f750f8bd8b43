// Stand-in for Appian's plug-in SDK: the calling user's context, which the host hands in.
package com.appiancorp.services;

public interface ServiceContext {}
