package com.meltatia.boot;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts a Spring context for the main class; every {@link BootstrapAware} bean is handed this
 * bootstrap before it is initialised.
 */
public abstract class AbstractBootstrap implements Bootstrap {
	private final Class<?> mainClass;
	private final ApplicationProperties props;

	public AbstractBootstrap(Class<?> mainClass, ApplicationProperties props) {
		this.mainClass = mainClass;
		this.props = props;
	}
	@Override
	public ApplicationConfig cfg() {
		return props.cfg();
	}
	@Override
	public ApplicationProperties props() {
		return props;
	}
	public void run(String... args) throws Throwable {
		doStart(args);
	}
	protected void doStart(String... args) throws Throwable {
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		ctx.getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
			@Override
			public Object postProcessBeforeInitialization(Object bean, String beanName) {
				if (bean instanceof BootstrapAware) {
					((BootstrapAware) bean).setBootstrap(AbstractBootstrap.this);
				}
				return bean;
			}
		});
		ctx.register(mainClass);
		// Factory beans are destroyed when the JVM shuts down.
		ctx.registerShutdownHook();
		ctx.refresh();
	}
}
