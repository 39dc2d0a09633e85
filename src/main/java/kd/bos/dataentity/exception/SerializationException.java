/*
 * Wraps an ORM exception with the context of a failed serialization step: whether data was being
 * read or written, which element was involved, and whether the error can be ignored. Each
 * constructor leaves its SerializationExceptionData read-only, so later setter calls on it throw.
 * getMessage appends three localized lines describing phase, element and severity after the base
 * message.
 */
package kd.bos.dataentity.exception;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkPublic;

/**
 * 描述: 序列化异常。<br>
 * 携带序列化/反序列化的上下文数据。
 */
@SdkPublic
public class SerializationException extends OrmException implements Serializable {
    private static final long serialVersionUID = 4237333903782380972L;
    /**
     * Resource project id passed to ResManager for every localized string below.
     */
    private static final String BOS_DATAENTITY = "bos-dataentity";
    /**
     * 附加数据
     */
    private SerializationExceptionData _exData;

    /**
     * Constructs a new SerializationException
     */
    public SerializationException() {
        super();
        // A fresh data object has both flags false and a null element name.
        this._exData = new SerializationExceptionData();
        // It is frozen at once, so code using the no-arg form cannot fill in any context
        // afterwards.
        this._exData.SetIsReadonly();
    }

    /**
     * Constructs a new SerializationException with the specified error code and errorMessage
     *
     * @param errorCode         业务异常错误码，用以区分是哪类异常。
     * @param errorMessage      详细错误信息。
     * @param _exData           异常上下文数据。
     */
    public SerializationException(String errorCode, String errorMessage, SerializationExceptionData _exData) {
        // Delegates with no inner exception; the null check on the data happens in the
        // four-argument constructor.
        this(errorCode, errorMessage, _exData, null);
    }

    /**
     * Constructs a new SerializationException with the specified error code, errorMessage, exception
     *
     * @param errorCode         业务异常错误码，用以区分是哪类异常。
     * @param errorMessage      详细错误信息。
     * @param _exData           异常上下文数据，不能为空，传入后被设置为只读。
     * @param inner             内部异常。
     */
    public SerializationException(String errorCode, String errorMessage, SerializationExceptionData _exData, RuntimeException inner) {
        // Java requires the super call first, so the base exception is built before the null
        // check; a null data still ends in IllegalArgumentException.
        super(errorCode, errorMessage, inner);
        if (_exData == null) {
            throw new IllegalArgumentException("data");
        }
        // Freezing changes the caller's own instance, so any reference the caller kept also
        // becomes read-only and its setters throw IllegalAccessError.
        _exData.SetIsReadonly();
        this._exData = _exData;
    }

    /**
     * 异常上下文数据。
     *
     * @return 异常上下文数据
     */
    public final SerializationExceptionData getExceptionData() {
        // Returns the same frozen instance held by this exception, so its setters throw.
        return _exData;
    }

    /**
     * 根据异常数据，生成详细的异常信息。
     *
     * @return 异常信息
     */
    @Override
    public String getMessage() {
        // Capacity 5 matches the five pieces added below: base message, newline and three
        // formatted lines.
        List<String> list = new ArrayList<>(5);
        // If the base message is null, String.join writes the text null here.
        list.add(super.getMessage());
        list.add("\n");
        // Phase line: getOnReading true picks the deserialization label, false the serialization
        // label; each format string carries its own trailing newline.
        list.add(String.format(
                ResManager.loadKDString("时机：%s\n",
                        "SerializationException_0", BOS_DATAENTITY),
                _exData.getOnReading()
                        ? ResManager.loadKDString("反序列化",
                        "SerializationException_1", BOS_DATAENTITY)
                        : ResManager.loadKDString("序列化",
                        "SerializationException_2", BOS_DATAENTITY)));
        // A null element name is rendered by %s as the text null.
        list.add(String.format(
                ResManager.loadKDString("位置：%s\n",
                        "SerializationException_3", BOS_DATAENTITY),
                _exData.getElementName()));
        // Severity line: an ignorable error is labelled as a warning, otherwise as an error.
        list.add(String.format(
                ResManager.loadKDString("级别：%s\n",
                        "SerializationException_4", BOS_DATAENTITY),
                _exData.getCanIgnore()
                        ? ResManager.loadKDString("警告",
                        "SerializationException_5", BOS_DATAENTITY)
                        : ResManager.loadKDString("错误",
                        "SerializationException_6", BOS_DATAENTITY)));
        // Joined with no separator because every line break is already inside the pieces.
        return String.join("", list);
    }

    /**
     * 序列化/反序列化上下文数据结构定义。
     */
    @SdkPublic
    public static final class SerializationExceptionData implements Serializable {

        private static final long serialVersionUID = 3076585368520417463L;
        /**
         * 是否为反序列化时的异常
         */
        private boolean _onReading;
        /**
         * 是否为可忽略的异常
         */
        private boolean _canIgnore;
        /**
         * 当异常发生时，正在解析或写入的数据元素。
         */
        private String _elementName;
        /**
         * 实例是否已设置为只读
         */
        private boolean _isReadonly;

        /**
         * 是否为反序列化时的异常
         */
        public boolean getOnReading() {
            return _onReading;
        }

        public void setOnReading(boolean value) {
            // Each setter checks the read-only flag first; once SetIsReadonly has run, any change
            // throws IllegalAccessError and the field keeps its value.
            if (_isReadonly) throw new IllegalAccessError();
            _onReading = value;
        }

        /**
         * 是否为可忽略的异常
         */
        public boolean getCanIgnore() {
            return _canIgnore;
        }

        public void setCanIgnore(boolean value) {
            if (_isReadonly) throw new IllegalAccessError();
            _canIgnore = value;
        }

        /**
         * 当异常发生时，正在解析或写入的数据元素。
         */
        public String getElementName() {
            return _elementName;
        }

        public void setElementName(String value) {
            if (_isReadonly) throw new IllegalAccessError();
            _elementName = value;
        }

        /**
         * 将该实例下的所有属性设置为不可编辑状态
         */
        public void SetIsReadonly() {
            // One-way switch: no code in this class clears the flag, so the instance stays frozen.
            _isReadonly = true;
        }
    }
}
