/*
 * Holds the state of one transaction: localized objects that never leave it, and delocalized
 * string properties kept as PropertyBean entries with a type and a stack depth. A value longer
 * than 65535 characters is stored as numbered chunks under name_toolongflag keys, plus a flag bean
 * that holds the chunk count. pushStack encodes the current beans and merge rules into a string on
 * the stack, and popStack decodes the top entry back into the delocalized map and merges any
 * embedded context backward. close clears the state, resets UniqueFlowNoGetter and returns the
 * context to its pool.
 */
package com.renronia.container.sclite;

import com.renronia.container.UniqueFlowNoGetter;
import com.renronia.container.core.sclite.IBaseContext;
import com.renronia.container.core.sclite.ITransferableContext;
import com.renronia.container.core.sclite.trans.IEmbeddedContext;
import com.renronia.container.core.sclite.trans.IRule;
import com.renronia.container.core.sclite.trans.PropertyBean;
import com.renronia.container.core.sclite.trans.PropertyType;
import com.renronia.container.sclite.trans.ContextCoderDecoder;
import com.renronia.container.sclite.trans.ContextMerger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PoolableBaseContext implements ITransferableContext, Serializable {

    /**
     * 上下文的池, 在被close时归还
     */
    private ContextPool pool;
	
	/**
	 * 本地化Property，只存在交易本地，采用线程安全的Map
	 */
	private ConcurrentHashMap<String, Object> localized = new ConcurrentHashMap<String, Object>();
	
	/**
	 * 非本地化Property(即上下文变量的集合)，采用线程安全的Map
	 */
	private ConcurrentHashMap<String, PropertyBean> delocalized = new ConcurrentHashMap<String, PropertyBean>();
	/**
	 * Property的唯一序列号，用以标识
	 */
	private String serial = null;
	
	/**
	 * 存储栈信息
	 */
	private List<String> stack = new ArrayList<String>();

	/**
	 * 内嵌上下文的存储
	 */
	private IEmbeddedContext embedded = null;
	
	/**
	 * 出栈时的合并规则
	 */
	private List<IRule> mergeRules = null;
	
	/**
	 * 当前信息是否已推栈
	 */
	private boolean alreadyPushed = false;
	
	PoolableBaseContext(ContextPool pool) {
	    this.pool = pool;
		// Serial is a random UUID with each '-' turned into '0', so it keeps the 36-character
		// length.
		serial = UUID.randomUUID().toString().replace('-', '0');  // 生成唯一的流水号，并将"-"替换为"0"
	}

	public PoolableBaseContext(ContextPool pool, String serial) {
	    this.pool = pool;
	    this.serial = serial;
	}
	
	@Override
	public	String getSerial() {
	    return serial;
	}

	@Override
	public	void setLocalizedValue(String name, Object value) {
	    // A null value removes the key, because ConcurrentHashMap does not accept null values.
	    if(value == null) {
	        localized.remove(name);
	    } else {
	        localized.put(name, value);
	    }
	}

	@Override
	public	void setLocalizedValues(Map<String, Object> map) {
	    // Nulls are not filtered here; ConcurrentHashMap rejects a null key or value with a
	    // NullPointerException.
	    localized.putAll(map);
	}

	@Override
	public	Object getLocalizedValue(String name) {
	    return localized.get(name);
	}

	@Override
	public	Map<String, Object> getLocalizedValues() {
	    // Returns the live map, so changes made by the caller change this context.
	    return localized;
	}

	@Override
	public	Object removeLocalizedValue(String name) {
	    return localized.remove(name);
	}
	
	/**
	 * 以LOCALVAR类型设置Delocalized属性，值是null或""时不进行设定
	 */
	@Override
	public void setDelocalizedValue(String name, String value) {
		setDelocalizedValue(name, value, PropertyType.LOCALVAR);
	}

	@Override
    public  void setDelocalizedValues(Map<String, String> props) {
        for(String key : props.keySet()) {
            // Every entry is stored as PGLOBALVAR, so null or empty values are skipped and that
            // type's override rules apply.
            setDelocalizedValue(key, props.get(key), PropertyType.PGLOBALVAR);
        }
    }

	@Override
	public	String getDelocalizedValue(String name) {
		
		PropertyBean pb = delocalized.get(name);
		
		// A split value has no bean under its plain name, only the flag bean holding the chunk
		// count; e.g. a 140000-character value is rebuilt by joining name_toolongflag_0, _1 and _2
		// in order.
		if (pb == null) { //值被截断，需重新拼
			
			String tooLongFlag = new StringBuilder().append(name).append(
					"_toolongflag").toString();

			PropertyBean pb_tooLongFlag = delocalized.get(tooLongFlag);

			if (pb_tooLongFlag != null) {

				int num = Integer.parseInt(pb_tooLongFlag.getValue());

				StringBuffer buffer = new StringBuffer();

				for (int i = 0; i < num; i++) {

					// Every chunk key from 0 to num-1 must be present; a missing chunk makes
					// getValue throw a NullPointerException.
					String subString = delocalized
							.get(new StringBuilder().append(tooLongFlag).append(
									"_").append(i).toString()).getValue();

					buffer.append(subString);
				}
				return buffer.toString();
			}
		}

		return pb == null ? null : pb.getValue();
	}
	
	@Override
	public	Map<String, String> getDelocalizedValues() {
        Map<String, String> map = new HashMap<String, String>();
        for(String key : delocalized.keySet()) {
            // Values are copied into a new HashMap; a split value shows up as its flag and chunk
            // entries, not as one joined string.
            map.put(key, delocalized.get(key).getValue());
        }
        return map;
	}

	@Override
	public	String removeDelocalizedValue(String name) {
		
		// The plain entry is removed first, then any split form; if a split form exists, its
		// joined value is returned rather than the plain one.
		PropertyBean pb = delocalized.remove(name);
		
		//如果PB为null，那么我们还是扫描一下过长的那种情况
		String tooLongFlag = new StringBuilder().append(name).append(
				"_toolongflag").toString();
		
		PropertyBean pb_tooLongFlag = delocalized.get(tooLongFlag);
		
		if(pb_tooLongFlag != null) {
			
				int num = Integer.parseInt(pb_tooLongFlag.getValue());
				
				//找到，就要开始移除原始数据了
				delocalized.remove(tooLongFlag);
				
				StringBuffer buffer = new StringBuffer();
				
				for(int i=0;i<num;i++) {
					
					String subString = delocalized.remove(new StringBuilder().append(tooLongFlag).append("_").append(i).toString()).getValue();
					
					buffer.append(subString);
				}
				
				return buffer.toString();
		}
		
		return pb == null ? null : pb.getValue();
	}
	
	@Override
	public void close() {
	    
    	// State is reset under the lock before release, so a context handed out again starts
    	// empty; serial and pool are kept.
    	synchronized (this) {
    		alreadyPushed = false;
    		localized.clear();
    		delocalized.clear();
    		stack.clear();
    		embedded = null;
    		mergeRules = null;
    	} 
    	
    	//重置UniqueFlowNo
        UniqueFlowNoGetter.setUniqueFlowNo("");
        
        //彻底关闭后，将描述池子的对象进行"释放"，即放入空闲池
        if(pool != null) {
            // Contexts built with the pool-less constructor have a null pool and are not returned
            // anywhere.
            pool.release(this);
        }
	}

    /**
     * 调试打印。
     */
    @Override
    public String toString() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        PrintWriter pw = new PrintWriter(baos);

        String divided = "-----------------------------------";

        pw.println();
        pw.println(divided);

        pw.printf("%20s\n", "CONTEXT");
        pw.printf("%15s = %-15s\n", "SERIAL", getSerial());
        pw.printf("%15s = %-15s\n", "CURRSTACKSIZE", Integer.valueOf(stack.size()));
        pw.printf("%15s = %-15s\n", "ISPUSHED", Boolean.valueOf(isPushed()));
        pw.println(divided);
        pw.printf("%s\n", "<DELOCALIZED>");
        
        Set<String> delocalizedKeys = delocalized.keySet();

        for (String key : delocalizedKeys) {
            PropertyBean pb = delocalized.get(key);
            if (pb != null) {
                // Each bean is printed with its depth and type ahead of the value.
                pw.printf("%15s = (%d : %s) %-15s\n", key, Integer.valueOf(pb.getDepth()), pb.getType(), pb.getValue());
            }
        }

        Set localizedKeys = localized.keySet();

        pw.println();
        pw.printf("%s\n", "<LOCALIZED>");

        for (Object o : localizedKeys) {
            Object value = localized.get(o);

            pw.printf("%15s = %-15s\n", o, format2String(value, "UTF-8"));
        }

        pw.println(divided);
        pw.close();
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toString();
    }

    /**
     * Prefixes the simple class name, then decodes a byte array with the given encoding, lists
     * Object array elements each followed by ", ", or uses String.valueOf; e.g. Integer 5 gives
     * "(Integer) [5]", and a bad encoding leaves the brackets empty.
     */
    public static String format2String(Object obj, String encode) {
        StringBuffer sb = new StringBuffer();

        if(obj == null) {
            sb.append("null");
        }else {
            sb.append("(").append(obj.getClass().getSimpleName()).append(") [");

            if(obj instanceof byte[]) {
                try {
                    sb.append(new String((byte[])obj, encode));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (obj instanceof Object[]){
                sb.append("[");
                for(Object o : (Object[])obj) {
                    sb.append(o).append(", ");
                }
                sb.append("]");
            } else {
                sb.append(String.valueOf(obj));
            }
            sb.append("]");
        }

        return sb.toString();
    }

	/**
	 * 获得传递上下文的对象
	 */
	@Override
	public	IEmbeddedContext getEmbeddedContext() {
	    return this.embedded;
	}
	
	@Override
	public PropertyType getPropertyType(String name) {
		PropertyBean pb = delocalized.get(name);
		
		// For a split value, the flag bean's type is reported; every chunk was written with that
		// same type.
		if (pb == null) { // 值被截断，需重新拼
			String tooLongFlag = new StringBuilder().append(name)
					.append("_toolongflag").toString();
			PropertyBean pb_tooLongFlag = delocalized.get(tooLongFlag);
			if (pb_tooLongFlag != null) {
				return pb_tooLongFlag.getType();
			}
		}
		return pb == null ? null : pb.getType();
	}

	@Override
	public	int getStackSize() {
	    return stack.size();
	}

	@Override
	public	List<String> getStack() {
	    // Returns the live list; pushStack and popStack work on whatever list this context
	    // currently holds.
	    return stack;
	}

	@Override
	public	void setStack(List<String> stack) {
	    this.stack = stack;
	}

    @Override
    public  IBaseContext popStack() {
        // Nothing changes, including the embedded context, unless a push is in effect and the
        // stack has an entry.
        if(!isPushed()) {
            return this;
        }
        
        if(getStackSize() == 0) { // 如果当前栈中没有元素，也无需再处理
            return this;
        } else { // 执行常规的出栈动作
            alreadyPushed = false;

            String topStr = stack.remove(getStackSize() - 1);

            IEmbeddedContext topElement = ContextCoderDecoder.decode(topStr);

            // 先删除再加入
            delocalized.clear();
            // The current beans are replaced wholesale by the popped frame, so values set after
            // the push are lost unless the merge restores them.
            delocalized.putAll(topElement.getValues());

            // 特别要注意，合并规则要提前回填
            mergeRules = topElement.getMergeRules();

            // 如果有暂时压栈的值,需要进行合并
            if (embedded != null) {
                // mergeRules was just taken from the popped frame, so the merge uses the rules
                // saved with that frame.
                ContextMerger.mergeBackward(this, embedded, mergeRules);
            }
        }
        alreadyPushed = false;
        // Clearing the embedded context afterwards means it is merged back only once.
        embedded = null;
        return this;
    }
	
	/**
	 * 入栈，已推栈时替换栈顶
	 */
    @Override
    public  IBaseContext pushStack() {
        // Snapshots every current bean and the merge rules into one encoded string.
        IEmbeddedContext top = ScliteFactory.newEmbeddedContext();
        for (String key : delocalized.keySet()) {
            PropertyBean pb = delocalized.get(key);
            top.setValue(key, pb);
        }
        top.setMergeRules(mergeRules);
        String strTop = ContextCoderDecoder.encode(top);
        // If a push is already in effect, the top frame is replaced rather than stacked; e.g. size
        // 2 with pushed true stays at size 2.
        if (isPushed()) {
            stack.remove(getStackSize() - 1);
        }
        stack.add(strTop);
        alreadyPushed = true;
        return this;
    }

	@Override
	public	boolean isPushed() {
	    return alreadyPushed;
	}

	@Override
	public	void setPushed(boolean isPushed) {
	    alreadyPushed = isPushed;
	}

	@Override
	public	IEmbeddedContext removeEmbeddedContext() {
		// Detaches and returns the embedded context, leaving none set.
		IEmbeddedContext temp = embedded;
		this.embedded = null;
	    return temp;
	}

    @Override
    public void setDelocalizedValue(String name, String value, PropertyType type) {
        // While pushed, the top frame mirrors the current values, so depth is size minus one; e.g.
        // stack size 3 gives depth 2 if pushed and 3 if not.
        setDelocalizedValue(name, value, type, isPushed() ? getStackSize() - 1 : getStackSize());
    }
	
	@Override
	public	void setDelocalizedValue(String name, String value,
			PropertyType type, int depth) {
		
		// A null or empty value never clears a property; removeDelocalizedValue does that.
		if(value == null || value.equals("")) {
			return;
		}
		
		/*
		 * 已有同名Property时，按其类型决定是否允许覆盖，不允许时不进行赋值操作
		 */
		PropertyBean bean = delocalized.get(name);
		// CONSTANT cannot replace a CONSTANT; LOCALVAR, PARAMVAR and RETURNVAR replace only beans
		// of those three types; PGLOBALVAR is blocked by CONSTANT or RGLOBALVAR; RGLOBALVAR is
		// blocked only by CONSTANT. Only the bean under the plain name is checked, not a split
		// value's flag.
		switch (type) {
		case CONSTANT:
			if (bean != null && bean.getType() == PropertyType.CONSTANT) {
				return;
			}
			break;

		case LOCALVAR:
			if (bean != null
					&& bean.getType() != PropertyType.LOCALVAR
					&& bean.getType() != PropertyType.PARAMVAR
					&& bean.getType() != PropertyType.RETURNVAR) {
				return;
			}
			break;

		case PARAMVAR:
		case RETURNVAR:
			if (bean != null
					&& bean.getType() != PropertyType.LOCALVAR
					&& bean.getType() != PropertyType.PARAMVAR
					&& bean.getType() != PropertyType.RETURNVAR) {
				return;
			}
			break;
			
		case PGLOBALVAR:
			
			if(bean != null && (bean.getType() == PropertyType.CONSTANT ||
								bean.getType() == PropertyType.RGLOBALVAR)){
				return;
			}
			
			break;
		case RGLOBALVAR:
			
			if(bean != null && (bean.getType() == PropertyType.CONSTANT)) {
				return;
			}
			
			break;
		default:
			break;
		}
		
	
		int length = value.length();
		
		// The plain entry is removed before splitting, because the getter checks the plain name
		// first and would return a stale value.
		if(length > 65535) {

			//1--首先删除原始的定义，如果有的话（防止以前有过）
			delocalized.remove(name);
			
			//2--再加入标志，即原始Name后面加_toolongflag，值为int，表示他被分割成的组数
			String tooLongFlag = new StringBuilder().append(name).append("_toolongflag").toString();
			
			
			int index = 0;
			
			// Chunk count is length divided by 65535, rounded up; e.g. 140000 gives 3 chunks:
			// [0,65535), [65535,131070) and [131070,140000).
			if(length % 65535 == 0) {
				index = length / 65535;
			} else {
				index = length / 65535 + 1;
			}
			
			
			delocalized.put(tooLongFlag,new PropertyBean(tooLongFlag, String.valueOf(index), type, depth));
			
			//3--将内容分割存储，并给每一份起一个名字，即标志名后加“_”和序号
			for(int i=0; i<index;i++) {
				
				String subName = new StringBuilder().append(tooLongFlag).append("_").append(i).toString();
				
				delocalized.put(subName,
						new PropertyBean(subName, 
								value.substring(65535*i, length < 65535*(i+1) ? length : 65535*(i+1)), 
								type,
								depth));
				
			}
			
		} else {
			// A short value stored over a split one leaves the old chunks in place, but the getter
			// reads the plain name first.
			delocalized.put(name,  new PropertyBean(name, value, type, depth));
		}
	}

	@Override
	public	void setEmbeddedContext(IEmbeddedContext context) {
	    this.embedded = context;
	}

	@Override
	public	List<IRule> getMergeRules() {
	    return mergeRules;
	}

	@Override
	public	void setMergeRules(List<IRule> rules) {
	    if(rules != null) {
	        // Copies the list, so later changes to the caller's list do not reach this context.
	        mergeRules = new ArrayList<IRule>();
	        mergeRules.addAll(rules);
	    }else {
	        mergeRules = rules;
	    }
	}

	@Override
	public Map<String, PropertyBean> getDelocalizedBeans() {
	    return delocalized;
	}

	@Override
	public void setDelocalizedBeans(Map<String, PropertyBean> beans) {
	    if(beans == null) {
	        // A null map is treated as empty, so this call still clears every bean.
	        beans = Collections.emptyMap();
	    }
	    delocalized.clear();
	    delocalized.putAll(beans);
	}
	
	/**
	 * No pool is set, so close only clears the state.
	 */
	public PoolableBaseContext(String serial) {
        this.serial = serial;
    }
    
    @Override
    public	Map<String, String> getDelocalizedValues(PropertyType type) {
        Map<String,String> values = new HashMap<String,String>();
        for(String key : delocalized.keySet()) {
            PropertyBean pb = delocalized.get(key);
            // Flag and chunk entries of split values carry the same type, so they are returned
            // here as separate entries.
            if(pb.getType() == type) {
                values.put(key, pb.getValue());
            }
        }
        return values;
    }
}
