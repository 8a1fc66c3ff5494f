/*
 * Parses JSON input into StreamData and runs it through two stages. Field handlers first rewrite
 * fields of the input record in place. Then record handlers, sorted by index, form a chain in
 * which each matching handler receives the output built so far and returns the next. The setters
 * fill the collections that process reads.
 */
package com.welriren.sio.core.pipe;

import com.welriren.base.evaluator.Expression;
import com.welriren.base.util.CommonUtil;
import com.welriren.sio.core.dtd.StreamData;
import com.welriren.sio.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractPipeProcessor implements PipeProcessor {

  protected Logger logger = LogManager.getLogger(getClass());  

  /**
   * Keyed by FieldHandler.field; a later handler for the same field replaces the earlier one.
   */
  private Map<String, FieldHandlerWrapper> fieldHandlerMap = new HashMap<>();
  /**
   * Kept sorted by ascending index; repeated setRecordHandlers calls add to it rather than replace
   * it.
   */
  private List<RecordHandlerWrapper> recordHandlerList = new ArrayList<RecordHandlerWrapper>();

  @Override
  public String desc() {
    return "";
  } 

  @Override
  public StreamData mapping(String src) {
    return new StreamData(CommonUtil.uncheckedMapCast(JsonUtil.fromJson(src, Map.class)));
  }

  @Override
  public void setFieldHandlers(List<FieldHandler> fieldHandlers) {
    fieldHandlers.forEach((fh) -> {
      fieldHandlerMap.put(fh.field(), new FieldHandlerWrapper(fh));
    });
  }

  @Override
  public void setRecordHandlers(List<RecordHandler> recordHandlers) {
    recordHandlerList.addAll(recordHandlers.stream().map(rh -> new RecordHandlerWrapper(rh)).collect(Collectors.toList()));
    // List.sort is stable, so handlers sharing an index, such as two at the default 1.0, keep
    // their given order; one at 0.5 runs before both.
    recordHandlerList.sort((rhw1, rhw2) -> {
      return Float.compare(rhw1.rh.index(), rhw2.rh.index());
    });
  }

  @Override
  public StreamData process(Supplier<StreamData> latest, Supplier<Map<String, Object>> context, StreamData dataMap, long timestamp) {
    if(!CommonUtil.isEmpty(fieldHandlerMap)) {
      Set<String> keySet = new HashSet<String>(fieldHandlerMap.keySet());
      // Keys are visited in hash order, so when one handler's outputField is another's field,
      // whether the second sees the rewritten value is not fixed.
      keySet.forEach((key) -> {
        Object val = dataMap.get(key);
        FieldHandlerWrapper fieldHandlerWrapper = fieldHandlerMap.get(key);
        // A field absent or null in the input, or whose condition fails against the input, is left
        // untouched.
        if(fieldHandlerWrapper != null && val != null && fieldHandlerWrapper.match(dataMap)) {
          try {
            // The handler gets this field from the latest record plus the incoming value; if
            // outputField equals field, the input value is overwritten.
            dataMap.put(fieldHandlerWrapper.outputField(), fieldHandlerWrapper.handle(latest.get().get(key), val));
          } catch(Exception e) {
            // A failing handler, including one hit by a null latest record, is logged and skipped;
            // other fields still run.
            logger.error("fail to handle field mapping, dataMap:{}, latest:{}, error: {}", dataMap, latest, e);
          }
        }
      });
    }
    StreamData output = new StreamData();
    if(!CommonUtil.isEmpty(recordHandlerList)) {
      for(RecordHandlerWrapper handler: recordHandlerList) {
        // The condition sees the latest supplier, the output built so far and the input, in that
        // order.
        if(handler.match(latest, output, dataMap)) {
          output = handler.handle(latest.get(), context.get(), dataMap, output, timestamp);
          // A null from any handler ends the chain at once and process returns null.
          if(output == null) {
            return output;
          }
        }
      }
      return output;
    } else {
      return output;
    }
  }


  private class RecordHandlerWrapper {
    RecordHandler rh;
    Expression exp;

    RecordHandlerWrapper(RecordHandler rh) {
      this.rh = rh;
      if(!CommonUtil.isEmpty(rh.conditions()))
        exp = new Expression(rh.conditions());
    }

    public StreamData handle(StreamData latest, Map<String, Object> context, StreamData input, StreamData output, long timestamp) {
      return rh.handle(latest, context, input, output, timestamp);
    }

    public boolean match(Object ...ms) {
      return exp == null? true : exp.match(ms);
    }
  }

  private class FieldHandlerWrapper {
    FieldHandler fh;
    Expression exp;

    FieldHandlerWrapper(FieldHandler fh) {
      this.fh = fh;
      if(!CommonUtil.isEmpty(fh.condition()))
        exp = new Expression(fh.condition());
    }

    public Object handle(Object originVal, Object val) throws Exception {
      return fh.handle(originVal, val);
    }

    public String outputField() {
      return fh.outputField();
    }

    public boolean match(Object ...ms) {
      return exp == null? true : exp.match(ms);
    }
  }


}
