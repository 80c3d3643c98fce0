/*
 * Fixed region table behind the city picker: provinces gives the section order and
 * citiesByProvince gives each section's cities, filled once when the class loads. Both are public
 * static and mutable, so every reader sees the same arrays and any change shows app-wide. Names
 * are short forms without a trailing 市, which is why located names are compared only after
 * AppUtils.normalizeCityName.
 */
package com.zenrenor.zhaoshifu.util;

import java.util.HashMap;

// China's provinces with their prefecture-level cities, listed by FgCity.
public class RegionData {

	/**
	 * Each name here must also be a key below. HomeScreenTest checks the picker's child i against
	 * provinces[i] and reads citiesByProvince.get(name).length, so a missing key fails with a null
	 * there.
	 */
	public static String[] provinces = {"北京", "天津", "河北", "山西", "内蒙古", "辽宁", "吉林", "黑龙江", "上海",
			"江苏", "浙江", "安徽", "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "广西", "海南", "重庆",
			"四川", "贵州", "云南", "西藏", "陕西", "甘肃", "青海", "宁夏", "新疆", "香港", "澳门", "台湾"};

	/**
	 * A HashMap keeps no order, so the section order comes only from provinces; each value lists
	 * that province's cities in display order, e.g. 杭州 rather than 杭州市, so the location's 杭州市
	 * matches only after the 市 is stripped.
	 */
	public static HashMap<String, String[]> citiesByProvince = new HashMap<String, String[]>();

	static {
		// Municipalities (here, 天津, 上海, 重庆) and 香港 and 澳门 list only themselves, so their section
		// holds one city of the same name.
		citiesByProvince.put("北京", new String[]{"北京"});
		citiesByProvince.put("天津", new String[]{"天津"});
		citiesByProvince.put("河北", new String[]{"石家庄", "唐山", "秦皇岛", "邯郸", "邢台", "保定", "张家口", "承德",
				"沧州", "廊坊", "衡水"});
		citiesByProvince.put("山西", new String[]{"太原", "大同", "阳泉", "长治", "晋城", "朔州", "晋中", "运城",
				"忻州", "临汾", "吕梁"});
		citiesByProvince.put("内蒙古", new String[]{"呼和浩特", "包头", "乌海", "赤峰", "通辽", "鄂尔多斯", "呼伦贝尔",
				"巴彦淖尔", "乌兰察布", "兴安", "锡林郭勒", "阿拉善"});
		citiesByProvince.put("辽宁", new String[]{"沈阳", "大连", "鞍山", "抚顺", "本溪", "丹东", "锦州", "营口",
				"阜新", "辽阳", "盘锦", "铁岭", "朝阳", "葫芦岛"});
		// 吉林 is both a province key and one of its own cities, so a search by the bare name can
		// match the section as well as the city.
		citiesByProvince.put("吉林", new String[]{"长春", "吉林", "四平", "辽源", "通化", "白山", "松原", "白城",
				"延边"});
		citiesByProvince.put("黑龙江", new String[]{"哈尔滨", "齐齐哈尔", "鸡西", "鹤岗", "双鸭山", "大庆", "伊春",
				"佳木斯", "七台河", "牡丹江", "黑河", "绥化", "大兴安岭"});
		citiesByProvince.put("上海", new String[]{"上海"});
		citiesByProvince.put("江苏", new String[]{"南京", "无锡", "徐州", "常州", "苏州", "南通", "连云港", "淮安",
				"盐城", "扬州", "镇江", "泰州", "宿迁"});
		citiesByProvince.put("浙江", new String[]{"杭州", "宁波", "温州", "嘉兴", "湖州", "绍兴", "金华", "衢州",
				"舟山", "台州", "丽水"});
		citiesByProvince.put("安徽", new String[]{"合肥", "芜湖", "蚌埠", "淮南", "马鞍山", "淮北", "铜陵", "安庆",
				"黄山", "滁州", "阜阳", "宿州", "六安", "亳州", "池州", "宣城"});
		citiesByProvince.put("福建", new String[]{"福州", "厦门", "莆田", "三明", "泉州", "漳州", "南平", "龙岩",
				"宁德"});
		citiesByProvince.put("江西", new String[]{"南昌", "景德镇", "萍乡", "九江", "新余", "鹰潭", "赣州", "吉安",
				"宜春", "抚州", "上饶"});
		citiesByProvince.put("山东", new String[]{"济南", "青岛", "淄博", "枣庄", "东营", "烟台", "潍坊", "济宁",
				"泰安", "威海", "日照", "临沂", "德州", "聊城", "滨州", "菏泽"});
		citiesByProvince.put("河南", new String[]{"郑州", "开封", "洛阳", "平顶山", "安阳", "鹤壁", "新乡", "焦作",
				"濮阳", "许昌", "漯河", "三门峡", "南阳", "商丘", "信阳", "周口", "驻马店"});
		citiesByProvince.put("湖北", new String[]{"武汉", "黄石", "十堰", "宜昌", "襄阳", "鄂州", "荆门", "孝感",
				"荆州", "黄冈", "咸宁", "随州", "恩施"});
		citiesByProvince.put("湖南", new String[]{"长沙", "株洲", "湘潭", "衡阳", "邵阳", "岳阳", "常德", "张家界",
				"益阳", "郴州", "永州", "怀化", "娄底", "湘西"});
		citiesByProvince.put("广东", new String[]{"广州", "韶关", "深圳", "珠海", "汕头", "佛山", "江门", "湛江",
				"茂名", "肇庆", "惠州", "梅州", "汕尾", "河源", "阳江", "清远", "东莞", "中山", "潮州", "揭阳",
				"云浮"});
		citiesByProvince.put("广西", new String[]{"南宁", "柳州", "桂林", "梧州", "北海", "防城港", "钦州", "贵港",
				"玉林", "百色", "贺州", "河池", "来宾", "崇左"});
		citiesByProvince.put("海南", new String[]{"海口", "三亚", "三沙", "儋州"});
		citiesByProvince.put("重庆", new String[]{"重庆"});
		citiesByProvince.put("四川", new String[]{"成都", "自贡", "攀枝花", "泸州", "德阳", "绵阳", "广元", "遂宁",
				"内江", "乐山", "南充", "眉山", "宜宾", "广安", "达州", "雅安", "巴中", "资阳", "阿坝", "甘孜",
				"凉山"});
		citiesByProvince.put("贵州", new String[]{"贵阳", "六盘水", "遵义", "安顺", "毕节", "铜仁", "黔西南", "黔东南",
				"黔南"});
		citiesByProvince.put("云南", new String[]{"昆明", "曲靖", "玉溪", "保山", "昭通", "丽江", "普洱", "临沧",
				"楚雄", "红河", "文山", "西双版纳", "大理", "德宏", "怒江", "迪庆"});
		citiesByProvince.put("西藏", new String[]{"拉萨", "日喀则", "昌都", "林芝", "山南", "那曲", "阿里"});
		citiesByProvince.put("陕西", new String[]{"西安", "铜川", "宝鸡", "咸阳", "渭南", "延安", "汉中", "榆林",
				"安康", "商洛"});
		citiesByProvince.put("甘肃", new String[]{"兰州", "嘉峪关", "金昌", "白银", "天水", "武威", "张掖", "平凉",
				"酒泉", "庆阳", "定西", "陇南", "临夏", "甘南"});
		// This 海南 is a prefecture of 青海, not the province of the same name; a lookup by city name
		// alone cannot tell the two apart.
		citiesByProvince.put("青海", new String[]{"西宁", "海东", "海北", "黄南", "海南", "果洛", "玉树", "海西"});
		citiesByProvince.put("宁夏", new String[]{"银川", "石嘴山", "吴忠", "固原", "中卫"});
		citiesByProvince.put("新疆", new String[]{"乌鲁木齐", "克拉玛依", "吐鲁番", "哈密", "昌吉", "博尔塔拉",
				"巴音郭楞", "阿克苏", "克孜勒苏", "喀什", "和田", "伊犁", "塔城", "阿勒泰"});
		citiesByProvince.put("香港", new String[]{"香港"});
		citiesByProvince.put("澳门", new String[]{"澳门"});
		citiesByProvince.put("台湾", new String[]{"台北", "新北", "桃园", "台中", "台南", "高雄"});
	}
}
