/*
 * Registers, for HK2 injection, the implementation class behind each of the seven service
 * interfaces the API uses. A component that injects FileService therefore receives a
 * FileServiceImpl. A new service needs its own bind(...).to(...) line here, or its interface
 * cannot be injected through this binder.
 */
package com.welbenex.api;

import com.welbenex.api.impl.FileServiceImpl;
import com.welbenex.api.impl.GDGServiceImpl;
import com.welbenex.api.impl.JobClassServiceImpl;
import com.welbenex.api.impl.JobInitiatorServiceImpl;
import com.welbenex.api.impl.JobServiceImpl;
import com.welbenex.api.impl.SecurityServiceImpl;
import com.welbenex.api.impl.SpoolServiceImpl;
import com.welbenex.api.services.FileService;
import com.welbenex.api.services.GDGService;
import com.welbenex.api.services.JobClassService;
import com.welbenex.api.services.JobInitiatorService;
import com.welbenex.api.services.JobService;
import com.welbenex.api.services.SecurityService;
import com.welbenex.api.services.SpoolService;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

public class EBPApplicationBinder extends AbstractBinder {

    @Override
    protected void configure() {
        bind(JobServiceImpl.class).to(JobService.class);
        bind(JobClassServiceImpl.class).to(JobClassService.class);
        bind(JobInitiatorServiceImpl.class).to(JobInitiatorService.class);
        bind(GDGServiceImpl.class).to(GDGService.class);
        bind(SpoolServiceImpl.class).to(SpoolService.class);
        bind(SecurityServiceImpl.class).to(SecurityService.class);
        bind(FileServiceImpl.class).to(FileService.class);
    }

}
