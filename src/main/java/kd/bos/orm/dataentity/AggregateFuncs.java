/*
 * Parses aggregate expressions such as "SUM(a.qty) as q" into four parallel arrays indexed by
 * input position: lowercased function name, field, generated alias and optional custom alias. Only
 * sum and count are accepted. Parsing happens once, in the constructor, and the getters return the
 * arrays themselves. getSelectFields turns the field and generated-alias arrays into a select
 * list.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class AggregateFuncs {
	private final static String[] supportFuncsArr=new String[]{"sum","count"};
	private final static Set<String> supportFuncs=new HashSet<>(Arrays.asList(supportFuncsArr));
	
	/**
	 * Read from a JVM system property rather than from ORMConfig; a generated alias longer than
	 * this falls back to a positional form.
	 */
	private static final int maxLength=Integer.getInteger("orm.field.alias.maxlength", 22);

	private String[] funcs;
	
	private String[] fields;
	
	private String[] aliasFields;
	
	
	private String[] customerAlias;

	public AggregateFuncs(String... functions){
		analyseFuncs(functions);
	}

	public String[] getFuncs() {
		return funcs;
	}

	public String[] getFields() {
		return fields;
	}


	public String[] getAliasFields() {
		return aliasFields;
	}

	public String[] getCustomerAlias() {
		return customerAlias;
	}

	public String getSelectFields(){
		// The set drops duplicate "field alias" pairs, so sum(x) listed twice appears once, and
		// the output follows HashSet order rather than input order.
		Set<String> selectFields = new HashSet<>(this.fields.length);
		for(int i=0;i<this.fields.length;i++){
			selectFields.add(this.fields[i]+" "+this.aliasFields[i]);
		}
		StringBuilder selectFieldsBuilder = new StringBuilder(this.fields.length*8);
		for(String field:selectFields){
			selectFieldsBuilder.append(field).append(',');
		}
		// With no functions the builder is empty, and substring(0, -1) throws.
		return selectFieldsBuilder.substring(0, selectFieldsBuilder.length()-1);
	}
	private void analyseFuncs(String[] functions){
		try{
			List<String> fieldList = new ArrayList<>(functions.length);
			List<String> funcList = new ArrayList<>(functions.length);
			List<String> aliasFieldList = new ArrayList<>(functions.length);
			List<String> customerAliasFieldList = new ArrayList<>(functions.length);
			int position=0;
			for(String func:functions){
				// The text before '(' is the function, matched case-insensitively. An expression
				// lacking '(' or ')' makes substring throw, and the catch below rewraps that
				// error.
				String funcType=func.substring(0, func.indexOf('(')).toLowerCase();
				if(!supportFuncs.contains(funcType))
					throw new KDException("aggregate func not support func=" + func+"the support funcs is "+Arrays.toString(supportFuncsArr));
				String fieldName=func.substring(func.indexOf('(')+1, func.indexOf(')'));
				
				funcList.add(funcType);

				String [] strArr=fieldName.trim().split(" ");
				fieldName=strArr[0];
				fieldList.add(fieldName);
				String alais = funcType+"_"+ fieldName.replaceAll("\\.", "_");
				if(alais.length()>maxLength) alais=funcType+"_alias_"+position;
				aliasFieldList.add(alais);
				//自定义别名
				String customerAlias = func.substring(func.indexOf(')')+1).trim();
				// Worked example: "SUM(a.qty) as q" yields field a.qty, alias sum_a_qty and custom
				// alias q; a field whose alias would exceed maxLength (22 by default) at position
				// 2 gets sum_alias_2 instead.
				if(customerAlias != null && customerAlias.length()>0){
					// The last space-separated token wins, so "as q" and "q" both give q; an
					// expression with no trailing text stores null.
					String [] asAlias=customerAlias.split(" ");
					if(asAlias.length>1){
						customerAliasFieldList.add(asAlias[asAlias.length-1].trim());
					}else {
						customerAliasFieldList.add(asAlias[0].trim());
					}
				}else {
					customerAliasFieldList.add(null);
				}
				position++;
			}
			fields=fieldList.toArray(new String[0]);
			funcs=funcList.toArray(new String[0]);
			aliasFields = aliasFieldList.toArray(new String[0]);
			customerAlias=customerAliasFieldList.toArray(new String[0]);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL,"param funcs error funcs="+Arrays.toString(functions));
		}
	}
}
