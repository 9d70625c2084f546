/*
 * Acts as the component context for the map service, holding one MapConfig, a string property map
 * and the map providers. Providers are built lazily from MapProviderSetting objects. Each
 * setting's class name is matched against provider entries discovered under
 * META-INF/extensions/providers, and the matching class is constructed reflectively with the
 * setting. getProviders(Class) and getProvider then filter that provider list by type and by
 * selectors.
 */
package com.torrerio.services.components;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.components.spi.MapProvider;
import com.torrerio.services.components.spi.MapProviderSetting;
import com.torrerio.services.components.spi.ProviderInfo;
import com.torrerio.services.components.spi.ProviderInfoResolver;
import com.torrerio.services.components.spi.ProviderSelector;
import com.torrerio.services.components.spi.ServiceDiscovery;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * MapService简单的MapContext。
 * 
 *
 */
public class MapContext implements ComponentContext {
	private MapConfig config = null;
	/** 用于传递外界的属性参数 */
	private java.util.Map<String, String> properties = new HashMap<String, String>();
	/** 地图提供者.*/
	private List<MapProvider> mapProviders = new ArrayList<MapProvider>();
	/** 地图提供者的配置.*/
	private List<MapProviderSetting> mapProviderSettings = new ArrayList<MapProviderSetting>();
	private static final String providerInitFailedKey = "MapContext.getProviders.initialize.mapProvider.failed";
	private static IMessageConveyor messageConveyor = new MessageConveyor(Locale
			.getDefault());
	private static LocLoggerFactory loggerFactory = new LocLoggerFactory(
			messageConveyor);
	static LocLogger logger = loggerFactory.getLocLogger(MapContext.class);
	private static ResourceManager resourceManager = new ResourceManager(
			"com.torrerio.services.components.components");

	public void setConfig(MapConfig config) {
		this.config = config;
	}

	public MapConfig getConfig() {
		return this.config;
	}

	/**
	 * 保存属性信息
	 * @param properties 服务属性。
	 */
	public void setProperties(java.util.Map<String, String> properties) {
		// Merges into the existing map rather than replacing it. A null or empty argument changes
		// nothing, and a later value overwrites an earlier one for the same key.
		if (properties != null && properties.size() > 0) {
			this.properties.putAll(properties);
		}
	}

	/**
	 * 根据属性名称得到某特定的服务属性信息 。
	 *
	 * @param name 属性名称。
	 * @return 返回的服务属性信息。
	 */
	public String getProperty(String name) {
		return properties.get(name);
	}
	
	/**
	 * 返回属性名称列表。
	 * @return 返回的属性名称列表。
	 */
	public List<String> getPropertyNames() {
		Set<String> keys = properties.keySet();
		// A new list, so changing it does not touch the stored property map.
		List<String> names = new ArrayList<String>();
		names.addAll(keys);
		return names;
	}

	/**
	 * 设置地图源配置信息。
	 *
	 * @param mapProviderSettings 地图提供者配置信息列表。
	 */
	public void setMapProviderSettings(
			List<MapProviderSetting> mapProviderSettings) {
		// Replaces the settings, but providers already built from earlier settings remain.
		this.mapProviderSettings.clear();
		this.mapProviderSettings.addAll(mapProviderSettings);
	}

	/**
	 * 初始化当前项目中的MapProvider
	 */
	public List<MapProvider> getProviders() {

		// Once any provider exists, the stored list itself is returned and the settings are not
		// read again. If every setting failed, the list stays empty and the next call tries them
		// all again.
		if (mapProviders != null && mapProviders.size() > 0) {
			return this.mapProviders;
		}
		for (MapProviderSetting mapProviderSetting : mapProviderSettings) {
			Object provider = null;
			try {
				// The constructor is looked up by the setting's exact runtime class, so the
				// implementation must declare a constructor taking that class.
				String className = findImplementation(mapProviderSetting
						.getClass().getName());
				if (className != null) {
					Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(
							mapProviderSetting.getClass());
					if (constructor != null) {
						provider = constructor
								.newInstance(mapProviderSetting);
					}
					// An object that is not a MapProvider is dropped without logging.
					if (provider instanceof MapProvider) {
						this.mapProviders.add((MapProvider) provider);
					}
				} else {
					logger.warn(resourceManager.getMessage(
							"MapContext.getProviders.argumentType.notFound",
							mapProviderSetting.getClass().getName()));
				}
			} catch (InstantiationException e) {
				// Each failure is logged and the loop moves on, so one bad setting does not stop
				// the rest.
				logger.warn(
						resourceManager.getMessage(providerInitFailedKey,
								e.getMessage()), e.getCause());
			} catch (IllegalAccessException e) {
				logger.warn(
						resourceManager
								.getMessage(
										"MapContext.getProviders.construct.mapProvider.failed",
										e.getMessage()), e.getCause());
			} catch (ClassNotFoundException e) {
				logger.warn(
						resourceManager
								.getMessage(
										"MapContext.getProviders.mapProvider.notExist",
										e.getMessage()), e.getCause());
			} catch (IllegalArgumentException e) {
				logger.warn(
						resourceManager
								.getMessage(
										"MapContext.getProviders.mapProvider.argument.illegal",
										e.getMessage()), e.getCause());
			} catch (SecurityException e) {
				logger.warn(
						resourceManager.getMessage(providerInitFailedKey,
								e.getMessage()), e.getCause());
			} catch (InvocationTargetException e) {
				logger.warn(
						resourceManager.getMessage(providerInitFailedKey,
								e.getMessage()), e.getCause());
			} catch (NoSuchMethodException e) {
				logger.warn(
						resourceManager.getMessage(providerInitFailedKey,
								e.getMessage()), e.getCause());
			}
		}
		// After a build, callers get a copy, not the stored list.
		List<MapProvider> providers = new ArrayList<MapProvider>();
		if(this.mapProviders!=null){
			providers.addAll(this.mapProviders);
		}
		return providers;
	}

	@SuppressWarnings("unchecked")
	private String findImplementation(String argumentType) {
		// Discovery runs again on every call; the first entry whose parameter type equals the
		// class name wins, and null means nothing matched.
		List<?> providers = new ServiceDiscovery().discover(
				new ProviderInfoResolver(), "META-INF/extensions/providers");
		String implementation = null;
		for (ProviderInfo provider : (List<ProviderInfo>) providers) {
			if (argumentType.equals(provider.getParamType())) {
				implementation = provider.getImplementation();
				break;
			}
		}
		return implementation;
	}

	public void setProviders(List<MapProvider> providers) {
		// Appends to the existing providers; a non-empty list also stops getProviders from
		// building from settings.
		this.mapProviders.addAll(providers);
	}

	public <T> T getConfig(Class<T> clz) {
		if (clz == null) {
			throw new IllegalArgumentException(
					resourceManager.getMessage("argument.clz.null"));
		}
		if (this.config != null) {
			// Class.cast throws ClassCastException when clz does not fit the stored MapConfig;
			// with no config set, null is returned.
			return clz.cast(this.config);
		}
		return null;
	}

	public <T> T getProvider(Class<T> clz, List<ProviderSelector> selectors) {
		if (clz == null) {
			
			throw new IllegalArgumentException(
					resourceManager.getMessage("argument.clz.null"));
		}
		List<T> providers = getProviders(clz);
		List<T> results = new ArrayList<T>();
		T result = null;
		// A provider is kept only if every selector accepts it; null selectors keep all providers.
		for (T p : providers) {
			boolean selected = true;
			if (selectors != null) {
				for (ProviderSelector s : selectors) {
					if (!s.select(p)) {
						selected = false;
						break;
					}
				}
				if (selected) {
					results.add(p);
				}
			} else {
				results.add(p);
			}
		}
		if (results.size() > 0) {
			// Picks a random match: with 3 matches and a random value of -7, abs gives 7 and 7 % 3
			// = 1, the second match. With no match, null is returned.
			int index = (int) (Math.abs(Tool.getRandom()) % results.size());
			result = results.get(index);
		}
		return result;
	}

	public <T> List<T> getProviders(Class<T> clz) {
		if (clz == null) {
			throw new IllegalArgumentException(
					resourceManager.getMessage("argument.clz.null"));
		}
		List<T> result = new ArrayList<T>();
		// Reads only providers already built or set; it does not trigger the build from settings.
		if (this.mapProviders != null) {
			for (MapProvider provider : this.mapProviders) {
				try {
					// A provider that is not an instance of clz makes cast throw, so it is logged
					// at info level and skipped, and the result can be shorter than the provider
					// list.
					result.add(clz.cast(provider));
				} catch (Exception e) {
					logger.info(Tool.getExceptionMsg("", e), e.getCause());
				}
			}
		}
		return result;
	}
	
    
    
}
