/*
 * Builds the CXF JAX-RS server when the servlet loads its bus. The objects from StardogEnvironment
 * are sorted into JAX-RS providers and resource classes. These are then registered, together with
 * the root resource, on a factory bound to "/", and the server is created.
 */
package com.clarkparsia.stardog.http.server;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.ws.rs.ext.Provider;

import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.lifecycle.ResourceProvider;
import org.apache.cxf.jaxrs.lifecycle.SingletonResourceProvider;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;

/**
 * <p>CXF Servlet for Stardog REST resources.</p>
 */
public final class StardogServlet extends CXFNonSpringServlet {
   
    @Override
    public void loadBus(ServletConfig theSC) throws ServletException {
        // The superclass sets up the bus first; the factory below is created only after that.
        super.loadBus(theSC);
    	
        final List<Object> aProviders = Lists.newArrayList();
        final List<Class<?>> aClasses = Lists.newArrayList();
        final Map<Class<?>, ResourceProvider> aResourceProviders = Maps.newHashMap();
        
        for (Object aEntry : StardogEnvironment.getProviders()) {
            // Sorting uses the javax.ws.rs.ext.Provider annotation on the runtime class.
            // Unannotated entries are served as singletons, so every request reuses the same
            // instance.
            if (aEntry.getClass().getAnnotation(Provider.class) != null) {
                // Entry is a JAXRS provider, add it directly to the providers list
                aProviders.add(aEntry);
            } else {
                // Otherwise, entry must be a resource provider
                aClasses.add(aEntry.getClass());
                aResourceProviders.put(aEntry.getClass(), new SingletonResourceProvider(aEntry));                
            }
        }
        
        final JAXRSServerFactoryBean aFactory = new JAXRSServerFactoryBean();
        aFactory.setAddress("/");
        aFactory.setServiceBeans(new Object[]{new StardogResource()});
        aFactory.setProviders(aProviders);
        aFactory.setResourceClasses(aClasses.toArray(new Class<?>[aClasses.size()]));
        // The map is keyed by class, so if two entries share a class, the class is listed twice
        // but only the later instance is bound.
        for (Map.Entry<Class<?>, ResourceProvider> aRP : aResourceProviders.entrySet()) {
            aFactory.setResourceProvider(aRP.getKey(), aRP.getValue());
        }
        aFactory.create();
    }
}
