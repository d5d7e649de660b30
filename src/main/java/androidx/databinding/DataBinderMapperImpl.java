package androidx.databinding;

/** The class DataBindingUtil instantiates; the data-binding compiler would generate it into the app. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new it.hextech.stellantis.app.DataBinderMapperImpl());
    }
}
